/*
 * Describes one join type held by a join conditions atom, with its JSON format kept in the
 * companion object.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{Json, OFormat}

case class JoinType(
  displayName: String,
  name: String,
  description: String,
  icon: JoinIconEnum = JoinIconEnum.Default,
  tooltip: Option[String] = None
)

object JoinType {
  implicit val joinTypeFormat: OFormat[JoinType] = Json.format[JoinType]
}
