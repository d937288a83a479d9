/*
 * Describes an immutable layout container whose builder methods return modified copies, and turns
 * its settings into a JSON property object. Only the options that are set are written, and gap
 * defaults to "1rem", so it is emitted unless it is explicitly passed as None.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json._

import scala.collection.mutable

// Containers
case class StepContainer(gap: Option[String] = Some("1rem"),
                         direction: Option[String] = None,
                         align: Option[String] = None,
                         width: Option[String] = None,
                         alignY: Option[String] = None,
                         height: Option[String] = None,
                         children: List[Element] = Nil,
                         padding: Option[String] = None,
                         style: Option[Map[String, String]] = None,
                         template: Option[Element] = None
                        ) extends Container[Element] {
  def kind: String = "Layouts.StepContainer"

  /**
   * Prepends the child, so children end up in reverse call order: adding A then B gives List(B,
   * A).
   */
  def addElement(child: Element): StepContainer = copy(children = child :: children)

  /**
   * Same prepend as addElement, with the same reverse ordering.
   */
  def addStackItem(child: Element): StepContainer = copy(children = child :: children)

  /**
   * Replaces any earlier template rather than adding to it.
   */
  def addTemplate(template: Element): StepContainer = copy(template = Some(template))

  override protected def jsonProperties(context: PropertyContext): JsObject = {
    val properties: mutable.Map[String, JsValue] = mutable.Map.empty
    gap.foreach(gap => properties.update("gap", JsString(gap)))
    direction.foreach(direction => properties.update("direction", JsString(direction)))
    align.foreach(align => properties.update("align", JsString(align)))
    width.foreach(width => properties.update("width", JsString(width)))
    alignY.foreach(alignY => properties.update("alignY", JsString(alignY)))
    height.foreach(height => properties.update("height", JsString(height)))
    // The template is rendered recursively with the same context that was passed in.
    template.foreach(template => properties.update("template", template.json(context)))
    style.foreach(style => properties.update("style", Json.toJson(style)))
    padding.foreach(padding => properties.update("padding", JsString(padding)))
    // Key order follows the mutable map's iteration order, not the order of the updates above.
    new JsObject(properties)
  }
}
