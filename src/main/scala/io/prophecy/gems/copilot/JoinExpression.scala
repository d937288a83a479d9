/*
 * Describes one joined table with an optional join type and condition, read and written as JSON.
 */
package io.prophecy.gems.copilot

import play.api.libs.json.{Format, Json}

case class JoinExpression(table: String, joinType: Option[String] = None, joinCondition: Option[String] = None)

object JoinExpression {
  implicit val format: Format[JoinExpression] = Json.format[JoinExpression]
}
