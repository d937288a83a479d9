package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsObject, JsString, Json}

/**
 * What the copilot is prompted with.
 */
case class CopilotPromptTypeProps() {
  def json: JsObject = Json.obj()
}

/**
 * Copilot support of an atom: the IDE asks the completion endpoint for a suggestion of the given
 * kind.
 */
case class CopilotSpec(
  prompt:               CopilotPromptTypeProps,
  completionEndpointId: String,
  copilotType:          Option[String] = None
) {

  /**
   * The endpoint is asked for an expression.
   */
  def withGetExpression(): CopilotSpec = this.copy(copilotType = Some("expression"))

  def json: JsObject =
    Json.obj("prompt" -> prompt.json, "completionEndpointId" -> completionEndpointId) ++
      JsObject(copilotType.map(t => "copilotType" -> JsString(t)).toList)
}
