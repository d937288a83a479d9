/*
 * Closed enumeratum enumeration of two expression function kinds, with lookup of entries by name.
 */
package io.prophecy.gems.uiSpec
import enumeratum._

import scala.collection.immutable

sealed trait ExpressionFunctionType extends EnumEntry

object ExpressionFunctionType extends Enum[ExpressionFunctionType] {

  case object SQLFunction extends ExpressionFunctionType

  case object MacroFunction extends ExpressionFunctionType

  /**
   * findValues collects the case objects at compile time, in declaration order.
   */
  override def values: immutable.IndexedSeq[ExpressionFunctionType] = findValues

}
