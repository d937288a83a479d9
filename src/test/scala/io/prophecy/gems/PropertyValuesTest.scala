/*
 * Checks the column and scalar property values that gem properties are built from. Each must read
 * back from its own JSON. The tests also cover how an SQL expression is parsed into a column and
 * how secret text splits into parts and joins again. Each test builds its values directly or from
 * JSON strings, and the tests share nothing but the implicit context.
 */
package io.prophecy.gems

import io.prophecy.gems.dataTypes._
import io.prophecy.gems.dataTypes.SecretValuePart._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class PropertyValuesTest {
  /**
   * Brought into scope implicitly for the calls below that take a WorkflowContext.
   */
  implicit val context: WorkflowContext = EmptyWorkflowContext

  /**
   * Once diagnosticMessages is set, columnOption is None even though "a + 1" parses. "a +" fails
   * to parse and leaves colExpression empty.
   */
  @Test def sColumnParsesItsExpressionAndDiagnosticsHideIt(): Unit = {
    val good = Json.parse("""{"format":"sql","expression":"a + 1"}""").as[SColumn]
    val bad  = Json.parse("""{"format":"sql","expression":"a +"}""").as[SColumn]
    assertTrue(good.columnOption.isDefined)
    assertEquals(None, bad.colExpression)
    assertEquals(None, good.copy(diagnosticMessages = Some(List("wrong"))).columnOption)
    assertEquals(List(good.column), List(SColumnExpression("t", good, "")).columns)
  }

  /**
   * withRowId fills in an empty row id. On a value that already has one it returns the same
   * instance, so calling it again keeps the id stable.
   */
  @Test def sColumnExpressionRoundTripsWithItsRowId(): Unit = {
    val expression = SColumnExpression.sql("total", "a + b").withRowId
    val back       = Json.toJson(expression).as[SColumnExpression]
    assertTrue(expression._row_id.exists(_.nonEmpty))
    assertEquals(expression._row_id, back._row_id)
    assertEquals(("total", "sql", "a + b", ""), (back.target, back.expression.format, back.expression.expression, back.description))
    assertTrue(back.columnOption.isDefined)
    assertSame(back, back.withRowId)
  }

  /**
   * A single space counts as empty for SString, and so does "" for SInt, while "3" does not. The
   * last assertion relies on an SString converting to its String when ascribed.
   */
  @Test def scalarValuesRoundTripAndTellWhenEmpty(): Unit = {
    val values = (SInt("3", Some(3)), SString(" ", Some(" ")), SBoolean("true", Some(true)), SDouble("1.5", Some(1.5)))
    assertEquals(values._1, Json.toJson(values._1).as[SInt])
    assertEquals(values._2, Json.toJson(values._2).as[SString])
    assertEquals(values._3, Json.toJson(values._3).as[SBoolean])
    assertEquals(values._4, Json.toJson(values._4).as[SDouble])
    assertTrue(values._2.isEmpty)
    assertFalse(values._1.isEmpty)
    assertTrue(SInt("").isEmpty)
    assertEquals("abc", SString("abc", Some("abc")): String)
  }

  /**
   * In secret text "${x.y}" becomes a config reference split on dots, and "$$" becomes one literal
   * "$" part. Converting back writes "$" as "$$" again, so "a${x.y}b$$c" survives the round trip.
   */
  @Test def secretTextConvertsToPartsAndBack(): Unit = {
    val parts = convertTextToSecret("a${x.y}b$$c")
    assertEquals(
      List(TextSecret("a"), ConfigSecret(List("x", "y")), TextSecret("b"), TextSecret("$"), TextSecret("c")),
      parts
    )
    assertEquals("a${x.y}b$$c", convertSecretToText(parts))
    assertEquals(List(ConfigSecret(List("k")), TextSecret("$")), convertTextToSecret("${k}$$"))

    val secret = SecretValue(VaultSecret("vault", None, Some("id"), None, "key") :: parts)
    assertEquals(secret, Json.toJson(secret).as[SecretValue])
    // A part whose type is not known makes the whole read fail rather than being skipped.
    assertThrows(classOf[Exception], () => Json.parse("""[{"type":"other","value":"v"}]""").as[SecretValue])
  }
}
