/*
 * Defines a sample gem, Reformat, and a sample dataset, Csv, on the spec framework, and a main
 * that drives both the way a host does. Reformat stores a list of target/expression rows and
 * checks them with validateExpTable. Its onChange stamps each row with a row id, and getCPStmt
 * turns the rows into the projections of a copilot select statement. It also registers migration
 * 1, which renames the stored "expressions" key to "columns". Csv holds a path and an optional
 * schema, and it shows one dialog for both source and target. main builds component JSON over a
 * single-column input schema and prints each result as pretty JSON.
 */
package io.prophecy.gems.example

import io.prophecy.gems._
import io.prophecy.gems.componentSpec._
import io.prophecy.gems.copilot.{ProjectionExpression, SelectStmt}
import io.prophecy.gems.dataTypes.SColumnExpression
import io.prophecy.gems.datasetSpec._
import io.prophecy.gems.diagnostics.Diagnostics
import io.prophecy.gems.migration.PropertyMigrationJS
import io.prophecy.gems.uiSpec._
import org.apache.spark.sql.types.StructType
import play.api.libs.json._

/**
 * A gem that computes target columns from expressions, as a gem author writes it.
 */
object Reformat extends ComponentSpec {
  val name: String     = "Reformat"
  val category: String = "Transform"

  case class ReformatProperties(columns: List[SColumnExpression] = Nil) extends ComponentProperties
  type PropertiesType = ReformatProperties
  implicit val propertiesFormat: OFormat[ReformatProperties] = Json.format[ReformatProperties]

  /**
   * The dialog holds a step container with two steps, target first and then expression. Children
   * are prepended and reversed when rendered, so this is also the order on screen.
   */
  def dialog: Dialog = Dialog("Reformat").addElement(
    StepContainer()
      .addElement(Step().addElement(ColumnExpression("Target column").bindProperty("target")))
      .addElement(Step().addElement(BusinessRuleBox("Expression").bindProperty("expression").withSchemaSuggestions()))
  )

  /**
   * WithoutInputAlias resolves the used columns of an expression without a port-name prefix.
   * validateExpTable reports faults under "properties.columns[i]…", and toList turns them into
   * Diagnostics.
   */
  def validate(component: Component)(implicit context: WorkflowContext): Diagnostics =
    validateExpTable(component.properties.columns, "columns", component, Some(ColumnsUsage.WithoutInputAlias)).toList

  def onChange(oldState: Component, newState: Component)(implicit context: WorkflowContext): Component =
    // oldState is ignored. Each row goes through withRowId, and the result is wrapped in a fresh
    // ReformatProperties, so only the columns field carries over.
    newState.copy(properties = ReformatProperties(newState.properties.columns.map(_.withRowId)))

  /**
   * Each row becomes one projection whose alias is its target. For example, the row total / "price
   * * 2" gives ProjectionExpression(Some("total"), "price * 2"). An empty target stays as Some("")
   * rather than None.
   */
  override def getCPStmt(component: Component): Option[SelectStmt] = Some(
    SelectStmt(component.component).copy(projectionExpressions =
      component.properties.columns.map(c => ProjectionExpression(Some(c.target), c.expression.expression))
    )
  )

  /**
   * Json.parse throws on malformed text, and as[] throws a JsResultException when the JSON doesn't
   * match ReformatProperties.
   */
  def deserializeProperty(props: String): ReformatProperties = Json.parse(props).as[ReformatProperties]
  def serializeProperty(props: ReformatProperties): String  = Json.stringify(Json.toJson(props))

  /** Version 1 renamed the property "expressions" to "columns". */
  registerPropertyEvolution(new PropertyMigrationJS {
    val migrationNumber: Int = 1
    def up(component: JsObject): JsObject   = rename(component, "expressions", "columns")
    def down(component: JsObject): JsObject = rename(component, "columns", "expressions")
  })

  /**
   * Expects a "properties" object that holds the key from; as[JsObject] throws if "properties" is
   * missing or isn't an object. The value moves unchanged under the new key, so {"expressions":
   * []} becomes {"columns": []}, and adding the key with + overwrites any existing to.
   */
  private def rename(component: JsObject, from: String, to: String): JsObject = {
    val properties = (component \ "properties").as[JsObject]
    component + ("properties" -> (properties - from + (to -> properties(from))))
  }

  class ReformatExec extends ComponentExecType {
    val spec: Reformat.type = Reformat
  }
}

/**
 * A CSV dataset with its schema.
 */
object Csv extends DatasetSpec {
  val name: String        = "csv"
  val datasetType: String = "File"

  /**
   * The defaults allow a Csv with neither a path nor a schema.
   */
  case class CsvProperties(path: String = "", schema: Option[StructType] = None) extends DatasetProperties
  type PropertiesType = CsvProperties
  implicit val propertiesFormat: OFormat[CsvProperties] = Json.format[CsvProperties]

  def sourceDialog: DatasetDialog = DatasetDialog("CSV").addElement(ColumnExpression("File path").bindProperty("path"))
  def targetDialog: DatasetDialog = sourceDialog

  /**
   * Csv keeps no derived state, so the new state is returned as it is.
   */
  def onChange(oldState: Component, newState: Component)(implicit context: WorkflowContext): Component = newState

  def deserializeProperty(props: String): CsvProperties = Json.parse(props).as[CsvProperties]
  def serializeProperty(props: CsvProperties): String  = Json.stringify(Json.toJson(props))

  class CsvExec extends DatasetExecType {
    val spec: Csv.type = Csv
  }
}

/**
 * Plays the host: sends the gem and the dataset their JSON and prints what comes back.
 */
object Example {
  private val context: WorkflowContext = ComponentWorkflowContext.empty

  /**
   * Splices properties and schema into the template as raw text, so both must already be valid
   * JSON. The id is always name + "_1", and the single input port is "in0".
   */
  private def component(name: String, properties: String, schema: String): JsObject = Json.parse(
    s"""{"id": "${name}_1", "component": "$name", "metadata": {"label": "$name", "slug": "$name", "x": 0, "y": 0,
       |  "phase": 0, "cache": false, "detailedStats": false, "isImported": false},
       | "ports": {"inputs": [{"id": "in0", "slug": "in0", "schema": $schema}], "outputs": [], "selectedInputFields": [],
       |  "isCustomOutputSchema": false, "autoUpdateOnRun": false},
       | "properties": $properties}""".stripMargin
  ).as[JsObject]

  private val ordersSchema =
    """{"type": "struct", "fields": [{"name": "price", "type": "double", "nullable": true, "metadata": {}}]}"""

  def main(args: Array[String]): Unit = {
    val gem = new Reformat.ReformatExec
    // The second row has an empty target, so the diagnostics printed below include a fault for
    // that row.
    val reformat = component(
      "Reformat",
      """{"columns": [
        |  {"target": "total", "expression": {"format": "sql", "expression": "price * 2", "usedColumns": ["price"]}},
        |  {"target": "", "expression": {"format": "sql", "expression": "price", "usedColumns": ["price"]}}]}""".stripMargin,
      ordersSchema
    )
    def show(title: String, json: JsValue): Unit = println(s"== $title\n${Json.prettyPrint(json)}")

    // PropertyContext.component renders bound names as ${component.properties.<name>}.
    show("Reformat dialog", Reformat.dialog.json(PropertyContext.component))
    show("Reformat diagnostics", Json.toJson(gem.validate(reformat, context)))
    // The exec's onChange returns an Either, and foreach prints only a successful result.
    gem.onChange(reformat, reformat, context).foreach(changed => show("Reformat after onChange", changed))
    show("Reformat copilot statement", Json.toJson(gem.getCPStmt(reformat)))
    // The stored component still uses the old "expressions" key. migrateUp from 1 runs migration 1
    // and any later ones, which renames the key to "columns".
    val stored = component("Reformat", """{"expressions": []}""", ordersSchema)
    show(s"Reformat migrated up to ${Reformat.latestMigrationNumber}", Json.parse(Reformat.migrateUp(stored, 1)))

    // The names id and ID differ only in case, which the dataset validation treats as a duplicate.
    val duplicated = """{"type": "struct", "fields": [{"name": "id", "type": "long", "nullable": true, "metadata": {}},
                       |  {"name": "ID", "type": "string", "nullable": true, "metadata": {}}]}""".stripMargin
    val csv = component("csv", s"""{"path": "/data/orders.csv", "schema": $duplicated}""", ordersSchema)
    show("CSV diagnostics", Json.toJson(new Csv.CsvExec().validate(csv)(context)))
  }
}
