/*
 * Tests the schema diffing in ColumnUsageUtils and the checks a Rule makes against an input
 * schema. A diff is a list of (path, left JSON, right JSON) triples, with paths such as
 * fields[i].type or fields[i].metadata.key. Rule.validateInputs returns a map from each input name
 * to its diagnostics, which is empty where the input matches.
 */
package io.prophecy.gems

import io.prophecy.gems.componentSpec.ColumnUsageUtils
import io.prophecy.gems.diagnostics.SeverityLevel
import io.prophecy.gems.functions.Rule
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsString, Json}

class RulesTest {
  /**
   * The trait is instantiated with an empty body only to call its diff methods.
   */
  private val diff = new ColumnUsageUtils {}

  /**
   * Field names are compared without case, so "a" against "A" and "b" against "B" report nothing.
   * Only the inner integer-to-string type change appears.
   */
  @Test def dataTypeDiffFindsNestedChangesAndIgnoresWhatItIsTold(): Unit = {
    val nested = StructType(List(StructField("a", StructType(List(StructField("b", IntegerType))))))
    val other  = StructType(List(StructField("A", StructType(List(StructField("B", StringType))))))
    assertEquals(
      List(("fields[0].type.fields[0].type", JsString("integer"), JsString("string"))),
      diff.getSparkDataTypeDiff(nested, other)
    )

    val tagged = StructType(List(StructField("ID", LongType, nullable = false, new MetadataBuilder().putString("k", "v").build())))
    val plain  = StructType(List(StructField("id", LongType)))
    // Of "ID" against "id" only the metadata key and the nullable flag are reported; the paths are
    // sorted because their order is not asserted.
    assertEquals(List("fields[0].metadata.k", "fields[0].nullable"), diff.getSparkDataTypeDiff(tagged, plain).map(_._1).sorted)
    assertEquals(Nil, diff.getSparkDataTypeDiff(tagged, plain, ignoreMetadata = true, ignoreNullable = true))
    // The two flags also reach the struct nested inside an ArrayType, and with them set the
    // differing containsNull is not reported either.
    assertEquals(Nil, diff.getSparkDataTypeDiff(ArrayType(tagged), ArrayType(plain, containsNull = false), true, true))
  }

  @Test def ruleChecksItsInputsAndItsCalls(): Unit = {
    val rule = Json.parse(
      """{"name":"discount","outputs":[{"name":"price"}],
        | "expression":{"format":"sql","expression":"CASE WHEN amount > 10 THEN 1 ELSE 0 END"},
        | "inputs":[{"name":"amount","type":"integer","nullable":true,"metadata":{}},
        |           {"name":"code","type":"integer","nullable":false,"metadata":{}},
        |           {"name":"extra","type":"string","nullable":true,"metadata":{}}]}""".stripMargin
    ).as[Rule]
    assertEquals(Json.toJson(rule), Json.toJson(Json.toJson(rule).as[Rule]))

    // "Amount" matches the input "amount" without case, and its differing nullability is not
    // reported. "code" is a string where the rule expects an integer.
    val schema = StructType(List(StructField("Amount", IntegerType, nullable = false), StructField("code", StringType)))
    val found  = rule.validateInputs(schema)
    assertEquals(Nil, found("amount"))
    assertEquals(SeverityLevel.Warning, found("code").head.severity)
    // The diff path is blank because the mismatch is on the column's own type, which leaves two
    // spaces after "path:".
    assertEquals(
      "Rule: discount Input: code. Schema mismatch between input param and input port column. Diffs: " +
        "( schema diff path:  Input Column Value: \"string\" Input param value: \"integer\" )",
      found("code").head.message
    )
    assertEquals("Column: extra not found in input port schema.", found("extra").head.message)
    // Passing the columns used in expressions changes the message for a missing input, and listing
    // "extra" there clears it.
    assertEquals(
      "Column: extra neither found in input port schema nor in expressions.",
      rule.validateInputs(schema, Some(List("other")))("extra").head.message
    )
    assertEquals(Nil, rule.validateInputs(schema, Some(List("extra")))("extra"))

    // A call matches only when the name is directly followed by "(". A leading space is allowed,
    // but a space before the bracket, or no bracket at all, is not.
    assertEquals(List(true, false, false), List(" discount(a)", "discount (a)", "discount").map(rule.matchesExpression))
  }
}
