/*
 * Tests JSON round trips of node ports with a schema and data-explorer filters and sorts, strict
 * parsing of filter operators, and the NodeMetadata reset helpers.
 */
package io.prophecy.gems

import io.prophecy.gems.SparkDataExplorerProperties._
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsObject, Json}

class NodesAndPortsTest {

  @Test def portWithSchemaAndFiltersRoundTrips(): Unit = {
    val schema = StructType(List(StructField("id", IntegerType), StructField("tags", ArrayType(StringType))))
    val filter = Filter.Composite(
      Filter.CompositeOperator.OR,
      List(
        Filter.Binary(Expression.Field("id"), Filter.Operator.`!=`, Expression.Literal("3")),
        Filter.Binary(Expression.Field("id"), Filter.Operator.in, Expression.Literal("1,2"))
      )
    )
    val explorer = SparkDataExplorerProperties(Some(filter), List(Sort.Simple(Expression.Field("id"), Sort.Order.Desc)))
    val port     = NodePort("in0", "in0", Some(schema), Some(false), Some(explorer))
    val ports    = NodePorts(inputs = List(port), outputs = List(NodePort("out", "out")))

    val json = Json.toJson(ports)
    assertEquals(ports, json.as[NodePorts])
    // The operator `!=` is written as its symbol "!=".
    assertEquals("!=", ((json \ "inputs")(0) \ "dataExplorerProps" \ "filter" \ "filters")(0).\("op").as[String])
    // An output port without a schema omits the "schema" key rather than writing null.
    assertFalse((json \ "outputs")(0).as[JsObject].keys.contains("schema"))
    assertEquals(schema.fields(1), Json.toJson(schema.fields(1)).as[StructField])
  }

  @Test def unknownOperatorSymbolThrows(): Unit = {
    // "<>" isn't a known operator symbol, so reading it throws.
    assertThrows(classOf[RuntimeException], () => Json.parse("\"<>\"").as[Filter.Operator])
  }

  @Test def nodeMetadataResetKeepsPhaseAndFlags(): Unit = {
    val metadata = NodeMetadata("Label", "slug", 4, 5, phase = 2, cache = true, isImported = true)
    // reset clears the label, slug and coordinates but keeps phase, cache and isImported.
    assertEquals(NodeMetadata("", "", 0, 0, 2, cache = true, isImported = true), metadata.reset())
    assertEquals(metadata, Json.toJson(metadata).as[NodeMetadata])
    val atOrigin = metadata.copy(x = 0, y = 0)
    // When x and y are already 0, withoutCoordinates returns the same instance.
    assertSame(atOrigin, atOrigin.withoutCoordinates())
  }
}
