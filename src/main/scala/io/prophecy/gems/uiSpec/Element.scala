package io.prophecy.gems.uiSpec

import play.api.libs.json._

trait Element {
  def kind: String

  def json(context: PropertyContext): JsObject =
    Json.obj("kind" -> kind, "properties" -> jsonProperties(context))

  /**
   * Empty by default; each element writes its own settings here.
   */
  protected def jsonProperties(context: PropertyContext): JsObject = JsObject.empty
}

/**
 * An element bound to one property, which reaches the JSON as "value".
 */
trait Atom[T] extends Element {
  def title: String
  def property: Option[String]

  override def json(context: PropertyContext): JsObject = {
    val value = property.map(p => "value" -> JsString(propertyPath(p, context)))
    Json.obj("kind" -> kind, "properties" -> (jsonProperties(context) ++ JsObject(value.toList)))
  }
}

/**
 * Children are prepended by addElement, so they are rendered in reverse, in the order they were
 * added.
 */
trait Container[E <: Element] extends Element {
  def children: List[E]

  override def json(context: PropertyContext): JsObject = {
    val contains = "contains" -> JsArray(children.reverse.map(_.json(context)))
    Json.obj("kind" -> kind, "properties" -> (jsonProperties(context) + contains))
  }
}
