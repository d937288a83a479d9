/*
 * Serializes a stack-layout container to JSON, adding an identifier and nested template to the
 * inherited Container properties.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsObject, JsString, JsValue}

import scala.collection.mutable

case class TextBoxTemplate(
  title:      String,
  identifier: String,
  template:   StackLayout,
  children:   List[Element] = List()
) extends Container[Element] {

  def kind: String = "Layouts.Stack"

  override def jsonProperties(context: PropertyContext): JsObject = {
    val properties = mutable.Map.empty[String, JsValue]
    // Inherited keys are copied first, so identifier and template below overwrite any same-named
    // ones.
    properties ++= super[Container].jsonProperties(context).value

    properties("identifier") = JsString(identifier)
    properties("template") = template.json(context)
    new JsObject(properties)
  }

}
