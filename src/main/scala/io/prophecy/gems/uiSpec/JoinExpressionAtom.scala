/*
 * Describes a join-expression UI atom whose only setting is its bound property; bindProperty
 * returns a copy with it set.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json._

case class JoinExpressionAtom(property: Option[String] = None) extends Atom[JoinExpressionAtom] {
  override def title: String = ""
  def kind: String = "Atoms.JoinExpression"

  def bindProperty(property: String): JoinExpressionAtom = this.copy(property = Some(property))

  /**
   * Copies the base Atom properties into a new object and adds no keys of its own.
   */
  override def jsonProperties(context: PropertyContext): JsObject = {
    val props = scala.collection.mutable.Map.empty[String, JsValue]
    props ++= super.jsonProperties(context).value
    JsObject(props)
  }

}
