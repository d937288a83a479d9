/*
 * Tests a file dataset through its exec and its string entry points. The schema holds id, an empty
 * name and ID, so validation reports the empty name and a duplicate that differs only in case.
 * onChange trims the path, and the changed JSON reads and writes back unchanged. Components
 * without properties give a diagnostic at their id or a Left, and validateExpTable is expected to
 * report one fault for each faulty row.
 */
package io.prophecy.gems

import io.prophecy.gems.TestSpecs._
import io.prophecy.gems.dataTypes.SColumnExpression
import io.prophecy.gems.diagnostics.{Diagnostic, SeverityLevel}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

class DatasetTest {
  private val exec = new FileDatasetExec(new FileDataset)
  private val schema = StructType(List(StructField("id", IntegerType), StructField("", StringType), StructField("ID", LongType)))
  /**
   * The path carries surrounding spaces so that the trimming done by onChange is visible.
   */
  private val file   = component("File", Json.obj("path" -> " data.csv ", "schema" -> schema))

  @Test def datasetIsValidatedAndChangedThroughItsExec(): Unit = {
    implicit val workflowContext: WorkflowContext = context
    assertEquals(
      List(
        Diagnostic("properties.schema.fields[1].name", "Field name cannot be empty [Properties]", SeverityLevel.Error),
        Diagnostic("properties.schema.fields[2].name", "Duplicate column name ID", SeverityLevel.Error)
      ),
      exec.validate(file)
    )

    // onChange turns " data.csv " into "data.csv" and keeps the schema untouched.
    val changed = exec.onChange(file, file).toOption.get
    assertEquals(Json.obj("path" -> "data.csv", "schema" -> schema), (changed \ "properties").get)
    val read = exec.componentDeserializer(changed).toOption.get
    assertEquals(FileProperties("data.csv", Some(schema)), read.properties)
    assertEquals(Right(changed), exec.componentSerializer(read))

    // Without properties the component can't be read, and validate returns a single error whose
    // path is the component id.
    val unreadable = Json.obj("id" -> "File_2")
    assertEquals(List(("File_2", SeverityLevel.Error)), exec.validate(unreadable).map(d => (d.path, d.severity)))
    assertTrue(exec.onChange(unreadable, file).isLeft)
    assertTrue(exec.componentDeserializer(unreadable).isLeft)
    assertTrue(exec.componentSerializer("not a component").isLeft)
  }

  @Test def stringEntryPointsGiveJson(): Unit = {
    val dataset     = new FileDataset
    // validateStr returns the same two diagnostics, serialized as a JSON string.
    val diagnostics = Json.parse(dataset.validateStr(Json.stringify(file), contextStr).toOption.get)
    assertEquals(2, diagnostics.as[List[Diagnostic]].size)
    val changed = Json.parse(dataset.onChangeStr(Json.stringify(file), Json.stringify(file), contextStr).toOption.get)
    assertEquals("data.csv", (changed \ "properties" \ "path").as[String])
  }

  @Test def expressionTableReportsOneFaultARow(): Unit = {
    // The rows are an empty target, an empty expression, an invalid SQL expression and a valid
    // row. The valid row must produce no diagnostic.
    val rows = List(
      SColumnExpression.sql(" ", "1"),
      SColumnExpression.sql("b", " "),
      Json.toJson(SColumnExpression.sql("c", "a +")).as[SColumnExpression],
      Json.toJson(SColumnExpression.sql("d", "a + 1")).as[SColumnExpression]
    )
    assertEquals(
      List(
        "properties.columns[0].target"                -> "Target cannot be empty.",
        "properties.columns[1].expression.expression" -> "Expression cannot be empty.",
        "properties.columns[2].expression.expression" -> "a + is not a valid spark-sql expression."
      ),
      new FileDataset().validateExpTable(rows, "columns").toList.map(d => d.path -> d.message)
    )
  }
}
