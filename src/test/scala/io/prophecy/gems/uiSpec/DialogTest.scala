/*
 * Renders dialogs built from the UI atoms and layouts into JSON and checks what the IDE receives.
 * Each element is an object with a kind and a properties object, and its children sit under
 * properties.contains. A bound property turns into a "${component.properties.…}" reference. Other
 * tests check the options that are written only when set, and the rules for writing a
 * VisualBuilderSpec.
 */
package io.prophecy.gems.uiSpec

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

class DialogTest {
  /**
   * Both helpers fail the test if the element lacks the expected path, because as[...] throws on a
   * missing value.
   */
  private def contains(element: JsValue): List[JsValue] = (element \ "properties" \ "contains").as[List[JsValue]]
  private def props(element: JsValue): JsObject        = (element \ "properties").as[JsObject]

  @Test def dialogRendersAsJsonForTheIde(): Unit = {
    val selectBox = SelectBoxWithTemplate("Column", options = List(SelectBoxOption("Id", "id")))
      .bindProperty("column")
      .addTemplate(TextBoxTemplate("Column", "col", StackLayout().addElement(NativeText("${record.name}"))))
    val dialog = Dialog("Columns")
      .addElement(
        StepContainer()
          .addElement(Step().addElement(ColumnExpression("Target").bindProperty("target")))
          .addElement(
            BusinessRuleBox("Rule").bindProperty("rule").withSchemaSuggestions().withCopilotEnabledExpression()
          )
          .addTemplate(SelectBoxItemWithHint("name", "description"))
      )
      .addElement(selectBox)
      .addElement(JoinConditionsAtom("conditions", "in0").addJoinType(JoinType("Inner", "inner", "Matching rows")))
      .addElement(IDELinkButton("Open").bindOnClick((x: Any) => x))

    val json = dialog.json(PropertyContext.component)
    assertEquals(("Dialog", "Columns"), ((json \ "kind").as[String], (props(json) \ "title").as[String]))
    // The pattern throws a MatchError unless the dialog has exactly four children, in the order
    // they were added.
    val List(steps, select, join, button) = contains(json)
    assertEquals(
      List("Layouts.StepContainer", "Atoms.SelectBox", "Atoms.JoinConditions", "Atoms.IDELinkButton"),
      contains(json).map(e => (e \ "kind").as[String])
    )

    val List(step, rule) = contains(steps)
    // The bound name "target" gets the component.properties prefix because the dialog is rendered
    // with PropertyContext.component.
    assertEquals("${component.properties.target}", (props(contains(step).head) \ "value").as[String])
    // No disabled key is written unless disabled() was called.
    assertFalse(props(contains(step).head).keys.contains("disabled"))
    assertEquals("${component.properties.rule}", (props(rule) \ "value").as[String])
    // withSchemaSuggestions adds the input ports reference, and withCopilotEnabledExpression adds
    // the copilot completion endpoint.
    assertEquals("${component.ports.inputs}", (props(rule) \ "ports").as[String])
    assertEquals("copilot/getExpression", (props(rule) \ "copilot" \ "completionEndpointId").as[String])

    // A template added to the StepContainer is written under its properties.template. The hint
    // item renders as a NativeText followed by a Hint placed on the right.
    val hintItem = props(steps) \ "template"
    assertEquals(
      List("Atoms.NativeText", "Atoms.Hint"),
      contains((hintItem \ "properties" \ "template").get).map(e => (e \ "kind").as[String])
    )
    assertEquals("right", (contains((hintItem \ "properties" \ "template").get)(1) \ "properties" \ "placement").as[String])

    // Options become label/value objects. The select box's title is not written as a key; its keys
    // are exactly value, options and template.
    assertEquals(Json.arr(Json.obj("label" -> "Id", "value" -> "id")), props(select)("options"))
    assertEquals("col", (props(select) \ "template" \ "properties" \ "identifier").as[String])
    assertEquals(Set("value", "options", "template"), props(select).keys.toSet)

    assertEquals("${component.properties.conditions}", (props(join) \ "value").as[String])
    // A join type given no icon is written with "Default".
    assertEquals("Default", ((props(join) \ "joinTypes")(0) \ "icon").as[String])

    // Only the action name "onButtonClick" is written; the bound function itself is not.
    assertEquals(Json.arr("onButtonClick"), props(button)("actions"))
    assertEquals(Set("variant", "actions", "contains"), props(button).keys.toSet)
  }

  @Test def boundPathsAndSetOptionsAreWritten(): Unit = {
    // A property already written as "${...}" is used as given rather than prefixed.
    val column = ColumnExpression("Name").bindProperty("${record.name}").disabled().makeFieldOptional()
    val json   = props(column.json(PropertyContext.component))
    assertEquals("${record.name}", (json \ "value").as[String])
    assertEquals((true, "Atoms.ColumnExpression"), ((json \ "disabled").as[Boolean], (json \ "fieldType").as[String]))
    // The atom's kind is "SColumn", while fieldType names it Atoms.ColumnExpression.
    assertEquals("SColumn", (column.json(PropertyContext.component) \ "kind").as[String])

    val expression = props(ExpressionAtom().bindProperty("condition").bindMinEntries(1).json(PropertyContext.component))
    // Only properties that were set or have defaults are written, here value, placeholder and
    // minEntries.
    assertEquals(Set("value", "placeholder", "minEntries"), expression.keys.toSet)
    val types = List(ExpressionBuilderType.ColumnExpression)
    // Both atoms write their supported types as enum names.
    assertEquals(
      List(Json.arr("ColumnExpression"), Json.arr("ColumnExpression")),
      List(ExpressionAtom().bindSupportedTypes(types), Expression().bindSupportedTypes(types))
        .map(atom => props(atom.json(PropertyContext.component))("supportedTypes"))
    )
  }

  /**
   * When both lists are given only unsupportedTypes is written. builderType is written even though
   * it was left at its default.
   */
  @Test def visualBuilderPrefersUnsupportedTypes(): Unit = {
    val both = VisualBuilderSpec(
      supportedTypes = List(ExpressionBuilderType.ColumnExpression),
      unsupportedTypes = List(ExpressionBuilderType.CaseExpression),
      supportedValueType = Some(ExpressionValueType.number)
    ).json
    assertEquals(Json.arr("CaseExpression"), both("unsupportedTypes"))
    assertEquals(Set("unsupportedTypes", "builderType", "supportedValueType"), both.keys.toSet)

    val supported = VisualBuilderSpec(
      supportedTypes = List(ExpressionBuilderType.ColumnExpression),
      builderType = GroupBuilderType.group,
      supportedFunctionTypes = List(ExpressionFunctionType.SQLFunction),
      border = Some(false)
    ).json
    // With no unsupported types the supported list is written, along with the function types and
    // the border flag, even when it is false.
    assertEquals(
      Json.obj(
        "supportedTypes"         -> Json.arr("ColumnExpression"),
        "builderType"            -> "group",
        "supportedFunctionTypes" -> Json.arr("SQLFunction"),
        "border"                 -> false
      ),
      supported
    )
  }
}
