/*
 * Turns a visual expression builder's settings into one Play JSON object, built on first access
 * and cached for the instance. Every enum value is written as its entryName, and options set to
 * None are left out rather than written as null.
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsArray, JsBoolean, JsObject, JsString, JsValue}

import scala.collection.mutable

case class VisualBuilderSpec(
  supportedTypes:          List[ExpressionBuilderType] = Nil,
  builderType:             GroupBuilderType = GroupBuilderType.expression,
  unsupportedTypes:        List[ExpressionBuilderType] = Nil,
  supportedBlockType:      Option[ExpressionBlockType] = None,
  supportedValueType:      Option[ExpressionValueType] = None,
  supportedFunctionTypes:  List[ExpressionFunctionType] = Nil,
  supportedConfigTypes:    List[ExpressionConfigType] = Nil,
  border:                  Option[Boolean] = None,
  placeholder:             Option[String] = None
) {

  /**
   * As a lazy val on an immutable case class, this is computed at most once, and the result never
   * goes stale.
   */
  lazy val json: JsObject = {
    val props = mutable.Map.empty[String, JsValue]
    // unsupported types take precedence; supported types are only sent when none are excluded
    if (unsupportedTypes.nonEmpty)
      props("unsupportedTypes") = JsArray(
        unsupportedTypes.map(x => JsString(x.entryName))
      )
    else
      // This key is written even when the list is empty, so a default instance still yields an
      // empty supportedTypes array next to builderType.
      props("supportedTypes") =
        JsArray(supportedTypes.map(x => JsString(x.entryName)))

    props("builderType") = JsString(builderType.entryName)
    // The output key is blockType, not supportedBlockType.
    supportedBlockType.foreach(prop =>
      props("blockType") = JsString(prop.entryName)
    )
    supportedValueType.foreach(prop =>
      props("supportedValueType") = JsString(prop.entryName)
    )
    // Unlike supportedTypes, empty function and config lists leave out their keys entirely.
    if (supportedFunctionTypes.nonEmpty)
      props("supportedFunctionTypes") = JsArray(
        supportedFunctionTypes.map(x => JsString(x.entryName))
      )
    if (supportedConfigTypes.nonEmpty)
      props("supportedConfigTypes") = JsArray(
        supportedConfigTypes.map(x => JsString(x.entryName))
      )

    border.foreach(b => props("border") = JsBoolean(b))

    placeholder.foreach(p => props("placeholder") = JsString(p))

    // Key order follows the mutable map's iteration, not the order of insertion.
    JsObject(props)
  }

}
