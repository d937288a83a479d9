/*
 * Tests a columns gem through its exec wrapper, covering validation, onChange, the copilot
 * statement and component reading and writing. It runs each of these on a good component and on
 * one that lacks properties. The fixture has three rows: an empty target, an expression that uses
 * a missing column, and total = price * 2 over a port that holds price. A second exec wraps a gem
 * whose onChange and getCPStmt throw, which shows how the exec turns failures into Left values or
 * into a fallback statement.
 */
package io.prophecy.gems

import io.prophecy.gems.TestSpecs._
import io.prophecy.gems.componentSpec.{InstructionExecDiagnosticsException, InstructionExecException}
import io.prophecy.gems.copilot.{ProjectionExpression, SelectStmt}
import io.prophecy.gems.diagnostics.{Diagnostic, SeverityLevel}
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

class GemExecTest {
  private val port = NodePort("in0", "in0", Some(StructType(List(StructField("price", DoubleType)))))
  private val columns = component(
    "Columns",
    Json.obj("columns" -> Json.arr(row("", "1"), row("b", "missing + 1", "missing"), row("total", "price * 2", "price"))),
    List(port)
  )
  /**
   * Has no properties, so reading it into a component fails.
   */
  private val unreadable = Json.obj("id" -> "Columns_2", "component" -> "Columns")
  private val exec = new ColumnsGemExec(new ColumnsGem)
  private val failing = new ColumnsGemExec(new ColumnsGem {
    override def onChange(oldState: Component, newState: Component)(implicit context: WorkflowContext): Component =
      throw new IllegalStateException("no change")
    override def getCPStmt(component: Component): Option[SelectStmt] = throw new IllegalStateException("no statement")
  })

  @Test def validateGivesTheDiagnosticsOfTheGem(): Unit = {
    val expected = List(
      Diagnostic("properties.columns[0].target", "Target cannot be empty.", SeverityLevel.Error),
      Diagnostic("properties.columns[1].expression.expression", "No match found for column missing", SeverityLevel.Error)
    )
    assertEquals(expected, exec.validate(columns, context))
    assertEquals(List(("Columns_2", SeverityLevel.Error)), exec.validate(unreadable, context).map(d => (d.path, d.severity)))
    // validateStr on the spec gives the same diagnostics as a JSON string.
    assertEquals(Right(Json.stringify(Json.toJson(expected))), exec.spec.validateStr(Json.stringify(columns), contextStr))
  }

  @Test def onChangeAppliesTheChangeOfTheGem(): Unit = {
    val changed = exec.onChange(columns, columns, context).toOption.get
    val rows    = (changed \ "properties" \ "columns").as[List[JsObject]]
    assertEquals(List("", "b", "total"), rows.map(r => (r \ "target").as[String]))
    // Every row gains a non-empty _row_id, and the rest of the component is unchanged.
    assertTrue(rows.forall(r => (r \ "_row_id").asOpt[String].exists(_.nonEmpty)))
    assertEquals((columns - "properties"), (changed - "properties"))

    // An exception thrown inside the gem's onChange comes back as a Left InstructionExecException
    // that wraps the original cause.
    assertEquals("no change", failing.onChange(columns, columns, context).swap.toOption.get match {
      case e: InstructionExecException => e.cause.getMessage
    })
    // A new state that can't be read gives a Left diagnostics exception rather than a thrown
    // error.
    assertTrue(exec.onChange(columns, unreadable, context).swap.toOption.get.isInstanceOf[InstructionExecDiagnosticsException])
    val changedStr = exec.spec.onChangeStr(Json.stringify(columns), Json.stringify(columns), contextStr).toOption.get
    // \\ collects _row_id at any depth, so the three rows give three ids.
    assertEquals(3, (Json.parse(changedStr) \ "properties" \ "columns" \\ "_row_id").size)
  }

  @Test def copilotStatementFallsBackToTheComponentName(): Unit = {
    // The exec returns a SelectStmt directly rather than an Option.
    val statement = exec.getCPStmt(columns)
    assertEquals(
      List(ProjectionExpression(Some(""), "1"), ProjectionExpression(Some("b"), "missing + 1"), ProjectionExpression(Some("total"), "price * 2")),
      statement.projectionExpressions
    )
    // Whether getCPStmt throws or returns None, the exec falls back to an empty SelectStmt named
    // after the component.
    assertEquals(SelectStmt("Columns"), failing.getCPStmt(columns))
    val silent = new ColumnsGemExec(new ColumnsGem { override def getCPStmt(component: Component) = None })
    assertEquals(SelectStmt("Columns"), silent.getCPStmt(columns))
    // getCPStmtStr gives an Option of JSON text that parses back to the exec's statement.
    assertEquals(Some(statement), exec.spec.getCPStmtStr(Json.stringify(columns)).map(Json.parse(_).as[SelectStmt]))
  }

  @Test def componentStateReadsAndWritesBack(): Unit = {
    val component = exec.componentDeserializer(columns).toOption.get
    val written   = exec.componentSerializer(component).toOption.get
    assertEquals(columns - "properties", written - "properties")
    // The deserializer's result has a general type, so it is cast to the spec's Component to reach
    // the typed columns.
    val readBack = exec.componentDeserializer(written).map(_.asInstanceOf[exec.spec.Component].properties.columns)
    assertEquals(Right(List("", "b", "total")), readBack.map(_.map(_.target)))
    assertTrue(exec.componentDeserializer(unreadable).isLeft)
    // Serializing something that isn't a component gives one error diagnostic at the root path "".
    assertEquals(List(("", SeverityLevel.Error)), exec.componentSerializer("not a component").swap.toOption.get.map(d => (d.path, d.severity)))
  }
}
