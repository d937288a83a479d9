/*
 * Closed enumeratum enumeration of two expression block kinds, insideJinja and insideConfigUI,
 * with lookup by name.
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

import scala.collection.immutable.IndexedSeq

sealed trait ExpressionBlockType extends EnumEntry

object ExpressionBlockType extends Enum[ExpressionBlockType] {
  /**
   * findValues gathers the case objects below, so any new case object joins values automatically.
   */
  override def values: IndexedSeq[ExpressionBlockType] = ExpressionBlockType.findValues

  case object insideJinja extends ExpressionBlockType

  case object insideConfigUI extends ExpressionBlockType
}
