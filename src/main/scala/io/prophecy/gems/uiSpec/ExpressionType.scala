/*
 * Enumerates a closed set of expression kinds with enumeratum, so each kind can be listed or
 * looked up by its object name, such as "BinaryExpression".
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

sealed trait ExpressionType extends EnumEntry

object ExpressionType extends Enum[ExpressionType] {

  /**
   * The findValues macro gathers every case object declared in this object, in declaration order,
   * so a kind added below joins values without further edits.
   */
  override def values: scala.collection.immutable.IndexedSeq[ExpressionType] = findValues

  case object GroupExpression extends ExpressionType

  case object BinaryExpression extends ExpressionType

  case object UnaryExpression extends ExpressionType

  case object ArrayExpression extends ExpressionType

  case object BetweenExpression extends ExpressionType

  case object ValueExpression extends ExpressionType

  case object ColumnExpression extends ExpressionType

  case object FunctionExpression extends ExpressionType

  case object CaseExpression extends ExpressionType

  case object WhenThenExpression extends ExpressionType

  case object CustomExpression extends ExpressionType

  case object ConfigExpression extends ExpressionType

}
