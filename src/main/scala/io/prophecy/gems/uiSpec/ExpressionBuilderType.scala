/*
 * Defines a closed enumeratum set of expression-builder kinds as case objects, each keeping its
 * object name as its entryName, so a lookup such as withName("CaseExpression") returns that
 * object.
 */
package io.prophecy.gems.uiSpec

import enumeratum._

import scala.collection.immutable

/**
 * Sealed, so every kind must be declared in this file.
 */
sealed trait ExpressionBuilderType extends EnumEntry

object ExpressionBuilderType extends Enum[ExpressionBuilderType] {
  /**
   * findValues is a macro that collects the case objects in declaration order, so reordering them
   * changes the order of values.
   */
  override def values: immutable.IndexedSeq[ExpressionBuilderType] = findValues

  // existing values
  case object ValueExpression extends ExpressionBuilderType

  case object ColumnExpression extends ExpressionBuilderType

  case object FunctionExpression extends ExpressionBuilderType

  case object CaseExpression extends ExpressionBuilderType

  case object ConfigExpression extends ExpressionBuilderType

  case object IncrementalExpression extends ExpressionBuilderType

  case object SQLFunction extends ExpressionBuilderType

  case object MacroFunction extends ExpressionBuilderType

  // custom expression instance
  case object CustomExpression extends ExpressionBuilderType

  // jinja
  case object JinjaConcatExpression extends ExpressionBuilderType

  case object CastAsExpression extends ExpressionBuilderType

  case object CopilotExpression extends ExpressionBuilderType

}
