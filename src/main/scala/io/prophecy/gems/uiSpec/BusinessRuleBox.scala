/*
 * BusinessRuleBox describes one form widget as an immutable builder: every bind, with and flag
 * method returns a copy with a single field changed, so calls can be chained in any order.
 * jsonProperties then writes the widget as a JSON object and leaves out every unset Option field.
 * Four fields hold paths that are resolved against the given PropertyContext; the others are
 * written as they are stored.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json._

import scala.collection.mutable

/**
 * kind defaults to BusinessRule and language to a template string, and both are written out as
 * literal text.
 */
case class BusinessRuleBox(
  title:            String = "",
  language:         Option[String] = Some("${record.expression.format}"),
  placeholder:      mutable.Map[String, JsString] = mutable.Map.empty,
  property:         Option[String] = None,
  selectedFields:   Option[String] = None,
  ports:            Option[String] = None,
  ignoreTitle:      Boolean = false,
  readOnly:         Option[Boolean] = None,
  kind:             String = "BusinessRule",
  fieldType:        Option[String] = None,
  delay:            Option[Int] = None,
  copilot:          Option[CopilotSpec] = None,
  fixWithCopilot:   Option[Boolean] = None,
  options:          Option[String] = None,
  paramErrors:      Option[String] = None
) extends Atom[BusinessRuleBox] {

  def bindProperty(property: String): BusinessRuleBox = this.copy(property = Some(property))

  def bindLanguage(language: String): BusinessRuleBox = this.copy(language = Some(language))

  def withFrontEndLanguage = this.copy(language = Some("${$.workflow.metainfo.frontEndLanguage}"))

  def bindSelectedFieldProperty(selectedFields: String): BusinessRuleBox = this.copy(selectedFields = Some(selectedFields))

  def bindPorts(ports: String): BusinessRuleBox = this.copy(ports = Some(ports))

  def bindOptions(options: String): BusinessRuleBox = this.copy(options = Some(options))

  def bindParamErrors(paramErrors: String): BusinessRuleBox = this.copy(paramErrors = Some(paramErrors))

  def makeFieldOptional(): BusinessRuleBox =
    // This changes two fields at once: kind becomes SColumn, and the added fieldType is emitted by
    // jsonProperties.
    this.copy(kind = "SColumn", fieldType = Some("ExpressionBox"))

  def disabled(): BusinessRuleBox = this.copy(readOnly = Some(true))

  def withCopilotEnabledExpression(): BusinessRuleBox = {
    val copilotSpec = CopilotSpec(
      prompt = CopilotPromptTypeProps(),
      completionEndpointId = "copilot/getExpression"
    ).withGetExpression()
    this.copy(copilot = Some(copilotSpec))
  }

  def allowFixWithCopilot() = this.copy(fixWithCopilot = Some(true))

  /**
   * @param string to bind in all languages
   */
  def bindPlaceholder(string: String): BusinessRuleBox =
    // The one string is stored under the scala, python and sql keys, and any placeholders set
    // earlier are dropped.
    bindPlaceholders(languagePlaceholders = mutable.Map("scala" -> string, "python" -> string, "sql" -> string))

  /**
   * @param languagePlaceholders string placeholders in all languages
   */
  def bindPlaceholders(languagePlaceholders: mutable.Map[String, String] =
  mutable.Map(
    "scala"  -> "concat(col(\"source_column\"), col(\"other_column\"))",
    "python" -> "concat(col(\"source_column\"), col(\"other_column\"))",
    "sql"    -> "concat(source_column, other_column)"
  )): BusinessRuleBox =
    // This replaces the whole placeholder map and wraps each value in JsString. Calling it with no
    // argument fills all three languages with the sample concat expressions.
    this.copy(placeholder = languagePlaceholders.map(x => x._1 -> JsString(x._2)))

  def bindSQLPlaceholder(pholder: String): BusinessRuleBox =
    // Only the sql key is added or overwritten. For example, bindPlaceholder("a") followed by
    // bindSQLPlaceholder("b") gives sql "b", while scala and python stay "a".
    this.copy(placeholder = this.placeholder + ("sql" -> JsString(pholder)))

  def bindScalaPlaceholder(pholder: String): BusinessRuleBox =
    this.copy(placeholder = this.placeholder + ("scala" -> JsString(pholder)))

  def bindPythonPlaceholder(pholder: String): BusinessRuleBox =
    this.copy(placeholder = this.placeholder + ("python" -> JsString(pholder)))

  // Binds the ports to the component's input ports
  def withSchemaSuggestions(): BusinessRuleBox = bindPorts("component.ports.inputs")

  def withDelay(delay: Int): BusinessRuleBox =
    this.copy(delay = Some(delay))

  override def jsonProperties(context: PropertyContext): JsObject = {
    val props: mutable.Map[String, JsValue] = mutable.Map.empty

    // The title is written even when it is the empty default, unless ignoreTitle is set.
    if (!ignoreTitle) props.update("title", JsString(title))
    language.foreach(language => props.update("language", JsString(language)))
    // The placeholder key is always present and becomes {} when nothing was bound.
    props.update("placeholder", JsObject(this.placeholder))
    fieldType.foreach(ft => props.update("fieldType", JsString(ft)))
    // selectedFields, ports, options and paramErrors are passed through propertyPath with the
    // context before output, unlike language, which is copied verbatim.
    selectedFields.foreach(selectedFields => props.update("selectedFields", JsString(propertyPath(selectedFields, context))))
    ports.foreach(ports => props.update("ports", JsString(propertyPath(ports, context))))
    readOnly.foreach(flag => props.update("readOnly", JsBoolean(flag)))
    delay.foreach(delay => props.update("delay", JsNumber(delay)))
    copilot.foreach(cps => props.update("copilot", cps.json))
    fixWithCopilot.foreach(fwc => props.update("fixWithCopilot", JsBoolean(fwc)))
    options.foreach(opt => props.update("options", JsString(propertyPath(opt, context))))
    paramErrors.foreach(pE => props.update("paramErrors", JsString(propertyPath(pE, context))))
    JsObject(props)
  }

}
