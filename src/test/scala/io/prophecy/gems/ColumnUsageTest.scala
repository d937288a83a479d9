/*
 * Tests how a test gem resolves column references over two ports: in0 holds a, a struct s with
 * field x, and a struct named in0 with field a, while in1 holds a and B. usedSColumnsNew is
 * checked in all three alias modes, each returning port-tagged names such as "in1##B" or an error.
 * Further tests check that getColumnsToHighlight merges resolutions, that validateSColumn reports
 * empty, unmatched and error-bearing expressions, and how parseColumnName splits names.
 */
package io.prophecy.gems

import io.prophecy.gems.TestSpecs._
import io.prophecy.gems.componentSpec.ColumnsUsage._
import io.prophecy.gems.dataTypes.SColumn
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class ColumnUsageTest {
  private val gem = new ColumnsGem
  private val in0 = StructType(
    List(StructField("a", IntegerType), StructField("s", StructType(List(StructField("x", IntegerType)))), StructField("in0", StructType(List(StructField("a", IntegerType)))))
  )
  private val in1 = StructType(List(StructField("a", IntegerType), StructField("B", IntegerType)))
  private val state = gem.deserializeComponent(
    component("Columns", Json.obj("columns" -> Json.arr()), List(NodePort("in0", "in0", Some(in0)), NodePort("in1", "in1", Some(in1))))
  )

  /**
   * Wraps the names into one SColumn named "expr" and maps errors to their messages, so results
   * compare as plain Either values.
   */
  private def used(usage: io.prophecy.gems.componentSpec.ColumnsUsage, columns: String*) =
    gem.usedSColumnsNew(List(SColumn("expr", Some(columns.toList))), state, usage).map(_.left.map(_.message))

  @Test def usedColumnsAreResolvedInEachMode(): Unit = {
    // With input alias, `in1`.b matches the port in1 and its column B regardless of case; the
    // unknown port in9 is an error.
    assertEquals(
      List(Right(List("in1##B")), Left("No port name found by the name in9 in in9.b ")),
      used(WithInputAlias, "`in1`.b", "in9.b")
    )
    // Without alias, S.x gives both the struct s and its field s.x, a is ambiguous because both
    // ports hold it, the _metadata column resolves to nothing, and zz fails to match.
    assertEquals(
      List(Right(List("in0##s", "in0##s.x")), Left("Ambiguous column a found."), Right(Nil), Left("No match found for column zz")),
      used(WithoutInputAlias, "S.x", "a", "_metadata.file_path", "zz")
    )
    // In the combined mode, in0.a is ambiguous: it can mean port in0's column a or the field a of
    // the struct column in0.
    assertEquals(
      List(Left("Ambiguous column in0.a found."), Right(List("in1##B")), Left("No match found for column in9.b")),
      used(WithAndWithoutInputAlias, "in0.a", "in1.b", "in9.b")
    )
  }

  @Test def columnsToHighlightAreTaggedWithTheirPort(): Unit = {
    val expressions = List(SColumn("s.x", Some(List("s.x", "zz"))), SColumn("s.x + 1", Some(List("s.x"))))
    // The unmatched zz is dropped and the repeated s.x appears once.
    assertEquals(List("in0##s", "in0##s.x"), gem.getColumnsToHighlight(expressions, state))
    assertEquals(List("in0##s", "in0##s.x", "in1##B"), gem.getColumnsToHighlight(List("s.x", "b", "a"), state))
  }

  @Test def singleColumnsAreValidated(): Unit = {
    assertEquals(
      List("properties.filter.expression" -> "Expression cannot be empty."),
      gem.validateSColumn(SColumn.sql(" "), "filter", state).toList.map(d => d.path -> d.message)
    )
    assertEquals(
      List("properties.filter.expression" -> "No match found for column zz"),
      gem.validateSColumn(SColumn("zz", Some(List("zz"))), "filter", state, Some(WithoutInputAlias)).toList.map(d => d.path -> d.message)
    )
    assertEquals(
      List("properties.filter.expression" -> "bad"),
      gem.validateSColumn(SColumn("x", List("bad")), "filter", state, Some(WithoutInputAlias)).toList.map(d => d.path -> d.message)
    )
    // Splits on dots outside backticks, keeps the empty segment between two dots and drops the
    // trailing one: "a.`b.c`..d." gives a, b.c, "" and d.
    assertEquals(List("a", "b.c", "", "d"), gem.parseColumnName("a.`b.c`..d."))
  }
}
