/*
 * Hint element with text and an optional placement and icon size. The builder methods return
 * copies. jsonProperties always writes text, and it writes placement and iconSize as enum entry
 * names only when they are set.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsObject, JsString}

case class Hint(text: String, placement: Option[Placement] = None, iconSize: Option[IconSize] = None)
    extends Element {
  def kind: String = "Atoms.Hint"

  def withPlacement(placement: Placement): Hint = this.copy(placement = Some(placement))

  def bindIconSize(iconSize: IconSize): Hint = this.copy(iconSize = Some(iconSize))

  override protected def jsonProperties(context: PropertyContext): JsObject =
    JsObject(
      ("text" -> JsString(text)) ::
        placement.map(p => "placement" -> JsString(p.entryName)).toList :::
        iconSize.map(s => "iconSize" -> JsString(s.entryName)).toList
    )
}
