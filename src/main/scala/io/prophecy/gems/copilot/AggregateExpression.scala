/*
 * Pairs an aggregate expression string with an optional output column name, read and written as
 * JSON.
 */
package io.prophecy.gems.copilot

import play.api.libs.json.{Format, Json}

case class AggregateExpression(targetName: Option[String] = None, expression: String)

object AggregateExpression {
  implicit val format: Format[AggregateExpression] = Json.format[AggregateExpression]
}
