/*
 * Groups a gem type with its projection, ordering, aggregate and join expression lists, serialised
 * together as one JSON object.
 */
package io.prophecy.gems.copilot

import play.api.libs.json._

case class SelectStmt(gemType: String,
                      projectionExpressions: List[ProjectionExpression],
                      orderByExpressions: List[OrderByExpression],
                      aggregateExpressions: List[AggregateExpression],
                      joinExpressions: List[JoinExpression]
                     )

object SelectStmt {
  implicit val format: Format[SelectStmt] = Json.format[SelectStmt]

  /**
   * Starts a statement for the given gem type with all four expression lists empty.
   */
  def apply(component: String): SelectStmt = {
    SelectStmt(component, Nil, Nil, Nil, Nil)
  }
}
