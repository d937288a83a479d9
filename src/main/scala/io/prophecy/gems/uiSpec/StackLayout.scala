/*
 * Stack layout container with optional spacing and alignment strings. addElement prepends children
 * and Container.json reverses them, so they render in the order they were added. For example, with
 * only gap = Some("8") the properties become {"gap": "8", "contains": [...]}.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsObject, JsString}

case class StackLayout(
  gap:            Option[String] = None,
  direction:      Option[String] = None,
  justifyContent: Option[String] = None,
  alignItems:     Option[String] = None,
  children:       List[Element] = Nil
) extends Container[Element] {

  def kind: String = "Layouts.Stack"

  def addElement(child: Element): StackLayout = copy(children = child :: children)

  override protected def jsonProperties(context: PropertyContext): JsObject = {
    // Only the options that are set are written.
    val options = List(
      "gap"            -> gap,
      "direction"      -> direction,
      "justifyContent" -> justifyContent,
      "alignItems"     -> alignItems
    )
    JsObject(options.collect { case (key, Some(value)) => key -> JsString(value) })
  }
}
