/*
 * Models a UI atom holding a join condition, an alias for the first input and an ordered list of
 * join types; bind and add methods return updated copies, and jsonProperties turns these fields
 * into the atom's JSON properties.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json._
import play.api.libs.json.Reads._
import play.api.libs.functional.syntax._

/**
  *  Defines join conditions between the inputs
  * @param value Join condition between two input ports
  * @param headAlias Alias for first input
  */
case class JoinConditionsAtom(
  value:      String,
  headAlias:  String,
  joinTypes:  List[JoinType] = Nil
) extends Atom[JoinConditionsAtom] {
  override def title = ""
  def kind = "Atoms.JoinConditions"
  def bindValue(value: String)           = this.copy(value = value)
  /**
   * Writes to value, just as bindValue does.
   */
  def bindProperty(value: String)        = this.copy(value = value)
  def bindHeadAlias(headAlias: String)       = this.copy(headAlias = headAlias)
  def bindJoinTypes(joinTypes: List[JoinType])       = this.copy(joinTypes = joinTypes)
  def addJoinType(joinType: JoinType)       = this.copy(joinTypes = this.joinTypes :+ joinType)
  override def jsonProperties(context: PropertyContext): JsObject = {
    val props = scala.collection.mutable.Map.empty[String, JsValue]
    // Base properties go in first, so the keys set below replace any base entries with the same
    // name.
    props ++= super[Atom].jsonProperties(context).value
    props("value") = new JsString(propertyPath(this.value, context))
    props("headAlias") = new JsString(propertyPath(this.headAlias, context))
    props("joinTypes") = Json.toJson(this.joinTypes)
    new JsObject(props)
  }
  override def property: Option[String] = None
}
