/*
 * One label/value choice of a select box, written as a flat JSON object.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsObject, Json}

case class SelectBoxOption(label: String, value: String) {
  def json(): JsObject = Json.obj("label" -> label, "value" -> value)
}
