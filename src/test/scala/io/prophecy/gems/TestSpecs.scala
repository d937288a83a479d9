/*
 * Defines a minimal gem, ColumnsGem, whose properties are a table of target/expression rows. It
 * also defines a minimal FileDataset whose properties are a path and an optional schema. Each has
 * a play-json format and string serializers. TestSpecs adds an empty workflow context, as an
 * object and as a string, and builders for the component JSON that the tests deserialize with
 * these specs.
 */
package io.prophecy.gems

import io.prophecy.gems.componentSpec._
import io.prophecy.gems.copilot.{ProjectionExpression, SelectStmt}
import io.prophecy.gems.dataTypes.SColumnExpression
import io.prophecy.gems.datasetSpec._
import io.prophecy.gems.diagnostics.Diagnostics
import io.prophecy.gems.uiSpec.{DatasetDialog, Dialog}
import org.apache.spark.sql.types.StructType
import play.api.libs.json._

/**
 * A small gem and a small dataset written against the library, as a gem author would, and the
 * component JSON that the IDE sends them.
 */
case class ColumnsProperties(columns: List[SColumnExpression] = Nil) extends ComponentProperties

object ColumnsProperties {
  implicit val format: OFormat[ColumnsProperties] = Json.format[ColumnsProperties]
}

/**
 * PropertiesType ties the inherited component handling to ColumnsProperties, which is what makes
 * component.properties typed in the methods below.
 */
class ColumnsGem extends ComponentSpec {
  val name: String     = "Columns"
  val category: String = "Transform"
  type PropertiesType = ColumnsProperties

  def dialog: Dialog = Dialog("Columns")

  /**
   * Every row is checked through validateExpTable under the "columns" property name with
   * ColumnsUsage.WithoutInputAlias. The result is turned into a list to serve as Diagnostics.
   */
  def validate(component: Component)(implicit context: WorkflowContext): Diagnostics =
    validateExpTable(component.properties.columns, "columns", component, Some(ColumnsUsage.WithoutInputAlias)).toList

  /**
   * Stamps a row id on each row on every change. withRowId returns a row that already has an id
   * unchanged, so ids stay stable across edits.
   */
  def onChange(oldState: Component, newState: Component)(implicit context: WorkflowContext): Component =
    newState.copy(properties = ColumnsProperties(newState.properties.columns.map(_.withRowId)))

  /**
   * Each row becomes a projection aliased to its target that carries the raw SQL text, under the
   * component's name.
   */
  override def getCPStmt(component: Component): Option[SelectStmt] = {
    val projections = component.properties.columns.map(c => ProjectionExpression(Some(c.target), c.expression.expression))
    Some(SelectStmt(component.component, projections, Nil, Nil, Nil))
  }

  /**
   * Reads the JSON that serializeProperty writes, through the OFormat in the companion object.
   */
  def deserializeProperty(props: String): ColumnsProperties = Json.parse(props).as[ColumnsProperties]

  def serializeProperty(props: ColumnsProperties): String = Json.stringify(Json.toJson(props))
}

class ColumnsGemExec(val spec: ColumnsGem) extends ComponentExecTrait[ColumnsGem]

case class FileProperties(path: String = "", schema: Option[StructType] = None) extends DatasetProperties

object FileProperties {
  implicit val format: OFormat[FileProperties] = Json.format[FileProperties]
}

class FileDataset extends DatasetSpec {
  val name: String        = "File"
  val datasetType: String = "File"
  type PropertiesType = FileProperties

  def sourceDialog: DatasetDialog = DatasetDialog("Source")
  def targetDialog: DatasetDialog = DatasetDialog("Target")

  /**
   * Trims the path on every change and leaves the schema untouched.
   */
  def onChange(oldState: Component, newState: Component)(implicit context: WorkflowContext): Component =
    newState.copy(properties = newState.properties.copy(path = newState.properties.path.trim))

  def deserializeProperty(props: String): FileProperties = Json.parse(props).as[FileProperties]

  def serializeProperty(props: FileProperties): String = Json.stringify(Json.toJson(props))
}

class FileDatasetExec(val spec: FileDataset) extends DatasetSpecExecEnhanced[FileDataset]

object TestSpecs {
  val context: WorkflowContext = ComponentWorkflowContext.empty
  /**
   * The same empty context as a JSON string, for calls that take the context serialized.
   */
  val contextStr: String       = Json.stringify(Json.toJson(ComponentWorkflowContext.empty))

  /**
   * Builds a component with id "<name>_1", puts the name in its metadata both as given and
   * lowercased, and sets only input ports.
   */
  def component(name: String, properties: JsValue, inputs: List[NodePort] = Nil): JsObject = Json.obj(
    "id"         -> s"${name}_1",
    "component"  -> name,
    "metadata"   -> NodeMetadata(name, name.toLowerCase),
    "ports"      -> NodePorts(inputs = inputs),
    "properties" -> properties
  )

  /** A row of a column table, with the input columns that the IDE found in its expression. */
  def row(target: String, expression: String, usedColumns: String*): JsObject =
    // usedColumns is written as a JSON array, which is empty when no columns are given.
    Json.obj(
      "target"     -> target,
      "expression" -> Json.obj("format" -> "sql", "expression" -> expression, "usedColumns" -> usedColumns)
    )
}
