/*
 * Holds one ordering expression string and reads or writes it as JSON.
 */
package io.prophecy.gems.copilot

import play.api.libs.json.{Format, Json}

case class OrderByExpression(expression: String)
object OrderByExpression {
  /**
   * The macro-derived format uses the field name "expression" as the JSON key.
   */
  implicit val format: Format[OrderByExpression] = Json.format
}
