/*
 * Models a column-expression form field as an immutable value: each builder-style method returns a
 * modified copy, and jsonProperties turns the result into the UI's JSON. Options left as None add
 * no key, so only flags that were set appear in the output.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsBoolean, JsObject, JsString, JsValue}

case class ColumnExpression(
  title:               String,
  property:            Option[String] = None,
  ignoreTitle:         Boolean = false,
  placeholder:         String = "target_column",
  disabledView:        Option[Boolean] = None,
  textType:            Option[String] = None,
  allowEscapeSequence: Option[Boolean] = None,
  kind:                String = "Atoms.ColumnExpression",
  fieldType:           Option[String] = None
) extends Atom[ColumnExpression] {
  def bindProperty(property: String): ColumnExpression = this.copy(property = Some(property))

  def bindPlaceholder(placeHolder: String): ColumnExpression = this.copy(placeholder = placeHolder)

  def enableEscapeSequence(): ColumnExpression = this.copy(allowEscapeSequence = Some(true))

  /**
   * Moves the original kind into fieldType, which jsonProperties then emits as its own key.
   */
  def makeFieldOptional(): ColumnExpression = this.copy(kind = "SColumn", fieldType = Some("Atoms.ColumnExpression"))

  def disabled(): ColumnExpression = copy(disabledView = Some(true))

  def isPassword(): ColumnExpression = this.copy(textType = Some("password"))

  override def jsonProperties(context: PropertyContext): JsObject = {
    val props = scala.collection.mutable.Map.empty[String, JsValue]
    // Parent properties are copied first, so the keys written below override any same-named keys
    // from Atom.
    props ++= super.jsonProperties(context).value

    // With ignoreTitle set, the title key is omitted entirely rather than written empty.
    if (!ignoreTitle) props("title") = JsString(title)
    props("placeholder") = JsString(placeholder)
    fieldType.foreach { ft =>
      props("fieldType") = JsString(ft)
    }
    disabledView.foreach(disableFlag => props("disabled") = JsBoolean(disableFlag))
    textType.foreach(textType => props("type") = JsString(textType))
    allowEscapeSequence.foreach(allowEscapeSequence => props("allowEscapeSequence") = JsBoolean(allowEscapeSequence))

    JsObject(props)
  }
}
