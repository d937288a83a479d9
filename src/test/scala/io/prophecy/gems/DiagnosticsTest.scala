/*
 * Tests that Diagnostic builders and JSON round-trip with fixes and types, and that a scalameta
 * position converts to a DRange.
 */
package io.prophecy.gems

import io.prophecy.gems.diagnostics._
import io.prophecy.gems.diagnostics.Positions._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsNumber, Json}

import scala.meta.{Stat, Term, XtensionParseInputLike}

class DiagnosticsTest {

  @Test def diagnosticRoundTripsWithFixAndType(): Unit = {
    // appendPath joins with a dot and appendMessage with a space, so "a" + "b" gives "a.b" and
    // "Bad" + "value" gives "Bad value".
    val diagnostic = Diagnostic("a", "Bad", SeverityLevel.Warning, diagnosticType = Some(DiagnosticType.Markdown))
      .appendPath("b")
      .appendMessage("value")
      .setDiagnosticFix(ValueDiagnosticFix(JsNumber(1)))
    assertEquals(("a.b", "Bad value"), (diagnostic.path, diagnostic.message))
    val json = Json.toJson(diagnostic)
    assertEquals("ValueDiagnosticFix", (json \ "diagnosticFix" \ "fixType").as[String])
    assertEquals("Warning", (json \ "severity").as[String])
    assertEquals(diagnostic, json.as[Diagnostic])
    // updatePath replaces the whole path rather than appending to it.
    val copilotFix = diagnostic.updatePath("c").setDiagnosticFix(CopilotDiagnosticFix.copilotExpressionFix)
    assertEquals(copilotFix, Json.toJson(copilotFix).as[Diagnostic])
    assertEquals("c", copilotFix.path)
  }

  @Test def scalametaPositionGivesItsRange(): Unit = {
    val tree = "val a =\n  b + c".parse[Stat].get
    val sum  = tree.collect { case t: Term.ApplyInfix => t }.head
    // "b + c" sits on the second line, which is index 1. It spans columns 2 to 7, the five
    // characters after the two-space indent.
    assertEquals(DRange(Position(1, 2), Position(1, 7)), sum.pos.toRange)
  }
}
