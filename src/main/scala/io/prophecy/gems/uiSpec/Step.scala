/*
 * Layout container of type "Layouts.Step" whose children, flex sizing and styling options are
 * serialized to JSON. Options that are set are written over the parent class's properties.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.Json.toJson
import play.api.libs.json._
import scala.collection.mutable

case class Step(
  children:        List[Element] = Nil,
  grow:            Option[Int] = Some(0),
  shrink:          Option[Int] = Some(1),
  basis:           Option[String] = Some("auto"),
  style:           Option[Map[String, String]] = None,
  align:           Option[String] = None,
  padding:         Option[String] = None
) extends Container[Element] {

  override def kind: String = "Layouts.Step"

  def addElement(child: Element): Step =
    // Prepends, so the most recently added child comes first; a new Step is returned.
    copy(children = child :: children)

  override protected def jsonProperties(context: PropertyContext): JsObject = {
    val properties = mutable.Map[String, JsValue]()
    // Inherited properties go in first, so a matching key below replaces them.
    properties ++= super.jsonProperties(context).value

    // Fields set to None are omitted; the defaults emit grow 0, shrink 1 and basis "auto".
    grow foreach (g => properties.update("grow", JsNumber(g)))
    shrink foreach (s => properties.update("shrink", JsNumber(s)))
    basis foreach (b => properties.update("basis", JsString(b)))
    style foreach (s => properties.update("style", toJson(s)))
    align foreach (a => properties.update("align", JsString(a)))
    padding foreach (p => properties.update("padding", JsString(p)))

    Json.toJsObject(properties)
  }

}
