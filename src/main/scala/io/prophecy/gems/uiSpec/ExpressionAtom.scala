/*
 * Describes an expression-input UI atom as an immutable value whose bind methods each return a
 * copy with one setting changed, so calls can be chained in any order. jsonProperties builds the
 * atom's JSON by starting from the base Atom properties and adding this atom's own settings.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json._

case class ExpressionAtom(
  placeholder:    String = "",
  property:       Option[String] = None,
  multiple:       Option[Boolean] = None,
  disabledView:   Option[Boolean] = None,
  supportedTypes: List[ExpressionBuilderType] = Nil,
  minEntries:     Option[Int] = None,
  maxEntries:     Option[Int] = None)
    extends Atom[ExpressionAtom] {

  override def title: String = ""
  def kind: String = "Atoms.Expression"

  def bindProperty(property: String): ExpressionAtom = this.copy(property = Some(property))

  def bindMultiple(multiple: Boolean): ExpressionAtom = this.copy(multiple = Some(multiple))

  def bindPlaceholder(placeHolder: String): ExpressionAtom = this.copy(placeholder = placeHolder)

  /**
   * Only ever sets the flag to true.
   */
  def disabled(): ExpressionAtom = this.copy(disabledView = Some(true))

  def bindSupportedTypes(supportedTypes: List[ExpressionBuilderType]): ExpressionAtom =
    this.copy(supportedTypes = supportedTypes)

  def bindMinEntries(minEntries: Int): ExpressionAtom =
    this.copy(minEntries = Some(minEntries))

  def bindMaxEntries(maxEntries: Int): ExpressionAtom =
    this.copy(maxEntries = Some(maxEntries))

  /**
   * Own keys are written after the base properties, so they replace same-named base keys. The
   * placeholder is always written, even when empty; each optional setting is added only when set,
   * e.g. minEntries = Some(1) adds "minEntries": 1, while None leaves the key out.
   */
  override def jsonProperties(context: PropertyContext): JsObject = {
    val props = scala.collection.mutable.Map.empty[String, JsValue]
    props ++= super.jsonProperties(context).value
    props("placeholder") = JsString(placeholder)
    disabledView.foreach { disableFlag =>
      props("disabled") = JsBoolean(disableFlag)
    }
    multiple.foreach { multipleF =>
      props("multiple") = JsBoolean(multipleF)
    }
    // An empty list leaves the key out rather than writing an empty array.
    if (supportedTypes.nonEmpty)
      props("supportedTypes") = JsArray(supportedTypes.map(_.entryName).map(JsString))
    minEntries.foreach { minEntriesV =>
      props("minEntries") = JsNumber(minEntriesV)
    }
    maxEntries.foreach { maxEntriesV =>
      props("maxEntries") = JsNumber(maxEntriesV)
    }
    JsObject(props)
  }

}
