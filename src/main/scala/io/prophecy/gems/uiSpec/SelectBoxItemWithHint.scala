package io.prophecy.gems.uiSpec

import play.api.libs.json._

import scala.collection.mutable

/**
 * The Dropdown items as text label along with its hint.
 *
 * @param template The layout of the dropdown items
 * @param children Child elements of the item
 */

case class SelectBoxItemWithHint(template: StackLayout, children: List[Element] = Nil) extends ListItemTemplate {
  override def jsonProperties(context: PropertyContext) = {
    // Container properties are merged after this, so any same-named key from them overrides the
    // template entry.
    val properties = mutable.Map[String, JsValue]("template" -> template.json(context))
    properties ++= super.jsonProperties(context).value
    JsObject(properties)
  }
}

object SelectBoxItemWithHint {
  /**
   * `$$` escapes the dollar sign, so label "name" becomes the literal text "${record.name}"; hint
   * is built the same way.
   */
  def apply(label: String, hint: String): SelectBoxItemWithHint = {
    val subTemplate = StackLayout(
      gap = Some("4px"),
      direction = Some("horizontal"),
      justifyContent = Some("space-between"),
      alignItems = Some("center")
    )
      .addElement(NativeText(s"$${record.$label}").withEllipsis())
      .addElement(
        Hint(s"$${record.$hint}")
          .withPlacement(Placement.right)
          .bindIconSize(IconSize.s)
      )
    SelectBoxItemWithHint(subTemplate)
  }
}
