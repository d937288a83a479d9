/*
 * Plain text element. The "ellipsis" key appears in the JSON only after withEllipsis sets it, so
 * by default the output holds just the text.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsBoolean, JsObject, JsString}

case class NativeText(text: String, ellipsis: Option[Boolean] = None) extends Element {
  def kind: String = "Atoms.NativeText"

  def withEllipsis(): NativeText = this.copy(ellipsis = Some(true))

  override protected def jsonProperties(context: PropertyContext): JsObject =
    JsObject(("text" -> JsString(text)) :: ellipsis.map(e => "ellipsis" -> JsBoolean(e)).toList)
}
