/*
 * Enumerates three expression configuration kinds via enumeratum; each entry's name is its case
 * object's name, e.g. "sql_project", usable with withName lookups.
 */
package io.prophecy.gems.uiSpec

import enumeratum._

import scala.collection.immutable

sealed trait ExpressionConfigType extends EnumEntry {}

object ExpressionConfigType extends Enum[ExpressionConfigType] {

  case object pipeline extends ExpressionConfigType

  case object sql_project extends ExpressionConfigType

  case object model extends ExpressionConfigType

  /**
   * The findValues macro gathers the case objects declared here, in declaration order.
   */
  override def values: immutable.IndexedSeq[ExpressionConfigType] = findValues
}
