/*
 * Describes an immutable UI button that links to an IDE entity and renders itself as JSON
 * properties for the "Atoms.IDELinkButton" kind. The with* methods, addElement and the
 * onClick/bindOnClick overloads each return a modified copy, so calls can be chained and the
 * original value stays unchanged. jsonProperties starts from the container's own properties, then
 * adds one key for each defined optional field, and an undefined option adds nothing. Click
 * handlers are never serialized; only the action name is, and only when a handler is bound.
 */
package io.prophecy.gems.uiSpec

import io.prophecy.gems.diagnostics.DiagnosticsOr
import io.prophecy.gems.metadata.MetadataGraphqlClientWrapper
import play.api.libs.json.{JsArray, JsObject, JsString, JsValue, Json}

import scala.collection.mutable

/**
 * The variant defaults to secondaryGrey, so "variant" appears in the JSON unless a caller passes
 * None explicitly. Both handler fields may be set at the same time, and each overload below fills
 * only its own field.
 */
case class IDELinkButton(
  title:                      String,
  variant:                    Option[ButtonVariant] = Some(ButtonVariant.secondaryGrey),
  shape:                      Option[ButtonShape] = None,
  size:                       Option[ButtonSize] = None,
  style:                      Option[Map[String, String]] = None,
  onClick:                    Option[Any => Any] = None,
  onClickWithMetadata:        Option[(MetadataGraphqlClientWrapper, Any) => DiagnosticsOr[Any]] = None,
  actionName:                 Option[String] = None,
  danger:                     Option[Boolean] = None,
  block:                      Option[Boolean] = None,
  ide:                        Option[String] = None,
  projectId:                  Option[String] = None,
  entityId:                   Option[String] = None,
  action:                     Option[String] = None,
  entityType:                 Option[String] = None,
  openInNewTab:               Option[Boolean] = None,
  navigateAwayWarningMessage: Option[String] = None,
  children:                   List[Element] = Nil)
    extends Container[Element] {
  override def kind(): String = "Atoms.IDELinkButton"
  def withOpenInNewTab(openInNewTab: Boolean): IDELinkButton =
    this.copy(openInNewTab = Some(openInNewTab))
  def withIDE(ide: String): IDELinkButton =
    this.copy(ide = Some(ide))
  def withEntityType(entityType: String): IDELinkButton =
    this.copy(entityType = Some(entityType))
  def withProjectId(projectId: String): IDELinkButton =
    this.copy(projectId = Some(projectId))
  def withEntityId(entityId: String): IDELinkButton =
    this.copy(entityId = Some(entityId))
  def withAction(action: String): IDELinkButton =
    this.copy(action = Some(action))
  def withNavigateAwayWarningMessage(msg: String): IDELinkButton =
    this.copy(navigateAwayWarningMessage = Some(msg))
  // prepends the new child
  def addElement(child: Element): IDELinkButton =
    // Adding a and then b yields children b :: a, which is the reverse of the call order.
    this.copy(children = child :: children)

  def bindOnClick(onClick: Any => Any): IDELinkButton =
    this.copy(onClick = Some(onClick))

  /**
   * This has the same name as the single-argument overload; Scala picks it when the function takes
   * two parameters, and it stores the handler apart from onClick.
   */
  def bindOnClick(onClickWithMetadata: (MetadataGraphqlClientWrapper, Any) => DiagnosticsOr[Any]): IDELinkButton =
    this.copy(onClickWithMetadata = Some(onClickWithMetadata))

  def onClick(onClick: Any => Any): IDELinkButton =
    this.copy(onClick = Some(onClick))

  def onClick(onClickWithMetadata: (MetadataGraphqlClientWrapper, Any) => DiagnosticsOr[Any]): IDELinkButton =
    this.copy(onClickWithMetadata = Some(onClickWithMetadata))

  override protected def jsonProperties(context: PropertyContext): JsObject = {
    val properties = mutable.Map[String, JsValue]()
    // Base properties are copied first, so any key written below under the same name replaces the
    // inherited value.
    properties ++= super.jsonProperties(context).value

    variant.foreach(variant => properties.update("variant", JsString(variant.entryName)))
    shape.foreach(shape => properties.update("shape", JsString(shape.entryName)))
    size.foreach(size => properties.update("size", JsString(size.entryName)))
    style.foreach(style => properties.update("style", Json.toJson(style)))
    danger.foreach(danger => properties.update("danger", Json.toJson(danger)))
    block.foreach(block => properties.update("block", Json.toJson(block)))
    // Either handler emits a one-element actions list, which is "onButtonClick" when actionName is
    // unset. With no handler bound, actionName is ignored.
    if (this.onClick.isDefined || this.onClickWithMetadata.isDefined) {
      properties.update("actions", JsArray(List(JsString(this.actionName.getOrElse("onButtonClick")))))
    }
    ide.foreach(ide => properties.update("ide", JsString(ide)))
    projectId.foreach(projectId => properties.update("projectId", JsString(projectId)))
    entityId.foreach(entityId => properties.update("entityId", JsString(entityId)))
    action.foreach(action => properties.update("action", JsString(action)))
    entityType.foreach(entityType => properties.update("entityType", JsString(entityType)))
    openInNewTab.foreach(openInNewTab => properties.update("openInNewTab", Json.toJson(openInNewTab)))
    navigateAwayWarningMessage.foreach(navigateAwayWarningMessage =>
      properties.update("navigateAwayWarningMessage", JsString(navigateAwayWarningMessage))
    )
    new JsObject(properties)

  }
}
