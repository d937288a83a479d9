/*
 * Defines a closed, enumeratum-backed set of three expression value kinds that can be listed or
 * looked up by name.
 */
package io.prophecy.gems.uiSpec
import enumeratum.{Enum, EnumEntry}

import scala.collection.immutable

sealed trait ExpressionValueType extends EnumEntry
object ExpressionValueType extends Enum[ExpressionValueType] {

  case object number extends ExpressionValueType
  case object string extends ExpressionValueType
  case object boolean extends ExpressionValueType

  /**
   * findValues collects the case objects in declaration order; entry names default to the
   * lowercase object names.
   */
  override def values: immutable.IndexedSeq[ExpressionValueType] = findValues
}
