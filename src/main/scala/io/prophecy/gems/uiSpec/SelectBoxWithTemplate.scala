/*
 * Describes a select-box UI atom whose choices come either from an inline option list or from a
 * bound property name, and which can carry a text box template. Each builder method returns a
 * modified copy through the case-class copy and leaves the receiver as it was. jsonProperties
 * starts from the parent atom's properties and adds a key only for each field that is set, so an
 * unset Option field leaves no key in the output.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsArray, JsBoolean, JsObject, JsString, JsValue}

import scala.collection.mutable

/**
 * Every field except title defaults to absent or empty, so an instance built from a title alone
 * emits the parent properties plus an empty options array.
 */
case class SelectBoxWithTemplate(
  title:                 String,
  override val property: Option[String] = None,
  options:               List[SelectBoxOption] = List(),
  optionProperty:        Option[String] = None,
  disabled:              Option[Boolean] = None,
  allowConfig:           Option[Boolean] = None,
  style:                 Option[mutable.Map[String, JsString]] = None,
  placeholder:           Option[String] = None,
  mode:                  Option[String] = None,
  notFoundContent:       Option[String] = None,
  showSearch:            Option[Boolean] = None,
  identifier:            Option[String] = None,
  template:              Option[TextBoxTemplate] = None,
  disableOption:         Option[Boolean] = None,
  optionFilterProp:      Option[String] = None,
  hasGroupName:          Option[Boolean] = None
) extends Atom[SelectBoxWithTemplate] {

  /**
   * The kind string has no template marker; the template appears only as an extra key in
   * jsonProperties.
   */
  override def kind = "Atoms.SelectBox"

  def bindProperty(property: String): SelectBoxWithTemplate = this.copy(property = Some(property))

  def withNoContentMessage(msg: String): SelectBoxWithTemplate = this.copy(notFoundContent = Some(msg))

  def bindOptionProperty(property: String): SelectBoxWithTemplate = this.copy(optionProperty = Some(property))

  def withStyle(style: mutable.Map[String, JsString]): SelectBoxWithTemplate = this.copy(style = Some(style))

  def withAllowConfig: SelectBoxWithTemplate = this.copy(allowConfig = Some(true))

  def withSearchEnabled: SelectBoxWithTemplate = this.copy(showSearch = Some(true))

  def withIdentifier(identifier: String): SelectBoxWithTemplate = this.copy(identifier = Some(identifier))

  def withFilterProp(filterProp: String): SelectBoxWithTemplate = this.copy(optionFilterProp = Some(filterProp))

  def withGroupName: SelectBoxWithTemplate = this.copy(hasGroupName = Some(true))

  def addTemplate(template: TextBoxTemplate): SelectBoxWithTemplate = this.copy(template = Some(template))

  override def jsonProperties(context: PropertyContext): JsObject = {
    val properties = mutable.Map[String, JsValue]()
    // The parent's properties are copied in first, so any key set below with the same name
    // replaces the parent's value.
    properties ++= super.jsonProperties(context).value
    val optionsJson = options.map(option => option.json())
    // A bound optionProperty wins over the inline list: with Some("cols") the output holds
    // "options": "cols", and optionsJson, though computed, is dropped.
    properties.update(
      "options",
      optionProperty.map(optionProperty => JsString(optionProperty)).getOrElse(JsArray(optionsJson))
    )
    disabled.foreach(disabled => properties.update("disabled", JsBoolean(disabled)))
    allowConfig.foreach(allowConfig => properties.update("allowConfig", JsBoolean(allowConfig)))
    style.foreach(style => properties.update("style", new JsObject(style)))
    placeholder.foreach(pholder => properties.update("placeholder", JsString(pholder)))
    mode.foreach(selectionType => properties.update("mode", JsString(selectionType)))
    notFoundContent.foreach(msg => properties.update("notFoundContent", JsString(msg)))
    showSearch.foreach(flag => properties.update("showSearch", JsBoolean(flag)))
    identifier.foreach(identifier => properties.update("identifier", JsString(identifier)))
    // The template is serialised with the same context this atom received.
    template.foreach(template => properties.update("template", template.json(context)))
    disableOption.foreach(disableOption => properties.update("disableOption", JsBoolean(disableOption)))
    optionFilterProp.foreach(optionFilterProp => properties.update("optionFilterProp", JsString(optionFilterProp)))
    hasGroupName.foreach(hasGroupName => properties.update("hasGroupName", JsBoolean(hasGroupName)))
    new JsObject(properties)
  }
}
