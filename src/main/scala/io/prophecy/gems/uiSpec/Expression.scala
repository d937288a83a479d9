/*
 * Describes an expression-entry UI atom whose settings are built up by chained bind methods, each
 * returning a modified copy, and turned into a JSON property object by jsonProperties, which
 * writes only the options that were set.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json._

case class Expression(
  placeholder:    String = "",
  property:       Option[String] = None,
  multiple:       Option[Boolean] = None,
  disabledView:   Option[Boolean] = None,
  supportedTypes: List[ExpressionBuilderType] = Nil,
  minEntries:     Option[Int] = None,
  maxEntries:     Option[Int] = None
) extends Atom[Expression] {

  /** An empty title name field. */
  override def title: String = ""

  def kind: String = "Atoms.Expression"

  /**
   * Each bind method returns a new copy and leaves this instance unchanged, so calls chain, e.g.
   * Expression().bindProperty("a").bindMinEntries(1).
   */
  def bindProperty(property: String): Expression = this.copy(property = Some(property))

  def bindMultiple(multiple: Boolean): Expression =
    this.copy(multiple = Some(multiple))

  def bindPlaceholder(placeHolder: String): Expression =
    this.copy(placeholder = placeHolder)

  def disabled(): Expression =
    this.copy(disabledView = Some(true))

  def bindSupportedTypes(supportedTypes: List[ExpressionBuilderType]): Expression =
    this.copy(supportedTypes = supportedTypes)

  def bindMinEntries(minEntries: Int): Expression =
    this.copy(minEntries = Some(minEntries))

  def bindMaxEntries(maxEntries: Int): Expression =
    this.copy(maxEntries = Some(maxEntries))

  override def jsonProperties(context: PropertyContext): JsObject = {
    val props = collection.mutable.Map[String, JsValue]()
    // Inherited properties are added first, so any key written below with the same name replaces
    // the parent's value.
    props ++= super.jsonProperties(context).value
    props("placeholder") = JsString(placeholder)
    disabledView.foreach { disableFlag => props("disabled") = JsBoolean(disableFlag) }
    multiple.foreach { multipleF => props("multiple") = JsBoolean(multipleF) }
    // An empty list writes no key at all, not an empty array; each type is written as its
    // entryName.
    if (supportedTypes.nonEmpty)
      props("supportedTypes") = JsArray(supportedTypes.map(supportedType => supportedType.entryName).map(JsString))
    minEntries.foreach { minEntriesV => props("minEntries") = JsNumber(minEntriesV) }
    maxEntries.foreach { maxEntriesV => props("maxEntries") = JsNumber(maxEntriesV) }

    JsObject(props)
  }

}
