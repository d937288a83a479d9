/*
 * Describes a join-expression UI atom that binds to one property name and emits only the JSON
 * properties its parent Atom produces.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json._

case class JoinExpression(property: Option[String] = None)
    extends Atom[JoinExpression] {
  override def title = ""
  def kind = "Atoms.JoinExpression"
  /**
   * Returns a new instance with the property set, leaving this one unchanged.
   */
  def bindProperty(property: String): JoinExpression =
    copy(property = Some(property))

  override def jsonProperties(context: PropertyContext): JsObject = {
    val props = scala.collection.mutable.Map.empty[String, JsValue]
    props ++= super.jsonProperties(context).value

    new JsObject(props)
  }
}
