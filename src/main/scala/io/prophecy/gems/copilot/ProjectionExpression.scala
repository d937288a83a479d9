/*
 * Pairs a projection expression string with an optional output name, read and written as JSON.
 */
package io.prophecy.gems.copilot

import play.api.libs.json.{Format, Json}

case class ProjectionExpression(targetName: Option[String], expression: String)

object ProjectionExpression {
  implicit val format: Format[ProjectionExpression] = Json.format[ProjectionExpression]

}
