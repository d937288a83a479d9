/*
 * Exercises ColumnsGem's schema helpers on one nested schema. They list columns at top or leaf
 * level, find arrays along a dotted path, pick the path prefixes to explode, and choose a target
 * name that avoids names already taken.
 */
package io.prophecy.gems

import io.prophecy.gems.TestSpecs._
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.Json

class SchemaTest {
  private val gem = new ColumnsGem
  private val address = StructType(List(StructField("city", StringType), StructField("zips", ArrayType(IntegerType))))
  /**
   * Covers each shape the helpers treat differently: a struct, an array of structs holding an
   * array of structs, a map, and an array of maps.
   */
  private val schema = StructType(
    List(
      StructField("id", IntegerType),
      StructField("address", address),
      StructField("orders", ArrayType(StructType(List(StructField("lines", ArrayType(StructType(List(StructField("qty", IntegerType))))))))),
      StructField("attributes", MapType(StringType, StringType)),
      StructField("history", ArrayType(MapType(StringType, IntegerType)))
    )
  )

  @Test def columnsAreListedAtTopAndLeafLevel(): Unit = {
    assertEquals(List("id", "address", "orders", "attributes", "history"), gem.getAllColumns(schema, gem.SchemaFields.TopLevel))
    // Leaf listing descends through structs and through arrays of structs. It stops at maps, at
    // arrays of maps and at arrays of primitives such as address.zips.
    assertEquals(
      List("id", "address.city", "address.zips", "orders.lines.qty", "attributes", "history"),
      gem.getAllColumns(schema, gem.SchemaFields.LeafLevel)
    )
    val state = gem.deserializeComponent(component("Columns", Json.obj("columns" -> Json.arr()), List(NodePort("in0", "in0", Some(address)))))
    // The port is looked up by id without case, so "IN0" finds in0; an unknown port yields no
    // columns.
    assertEquals(List("city", "zips"), gem.getColumnsInSchema("IN0", state, gem.SchemaFields.LeafLevel))
    assertEquals(Nil, gem.getColumnsInSchema("in1", state, gem.SchemaFields.LeafLevel))
  }

  @Test def nestedArraysAreFoundOnAPath(): Unit = {
    // Path steps match without case. A path counts as ArrayFound if any step is an array,
    // including a leaf array such as zips.
    assertEquals(gem.SchemaPath.ArrayFound, gem.isColumnArrayType(List("Orders", "lines", "qty"), schemaOption = Some(schema)))
    assertEquals(gem.SchemaPath.ArrayNotFound, gem.isColumnArrayType(List("address", "city"), schemaOption = Some(schema)))
    assertEquals(gem.SchemaPath.ArrayFound, gem.isColumnArrayType(List("address", "zips"), schemaOption = Some(schema)))
    // Each array prefix of the path is returned in the caller's spelling, outermost first.
    assertEquals(List("Orders", "Orders.lines"), gem.getColumnsToExplode(Nil, List("Orders", "lines", "qty"), Some(schema)))
    assertEquals(Nil, gem.getColumnsToExplode(Nil, List("address", "city"), Some(schema)))
    assertEquals(gem.SchemaPath.ArrayNotFound, gem.isColumnArrayType(List("missing"), schemaOption = Some(schema)))
    // A missing step ends the search, but the array prefix met before it is still returned.
    assertEquals(List("orders"), gem.getColumnsToExplode(Nil, List("orders", "missing"), Some(schema)))
  }

  @Test def targetTokensAvoidTakenNames(): Unit = {
    // Taken names are token lists. By default the full path is kept, while shortest=true returns
    // the shortest suffix not taken: with "c" taken that is b.c, and with b.c taken it is just c.
    assertEquals(List("a", "b", "c"), gem.getTargetTokens("a.b.c", List(List("c"))))
    assertEquals(List("b", "c"), gem.getTargetTokens("a.b.c", List(List("c")), shortest = true))
    assertEquals(List("c"), gem.getTargetTokens("a.b.c", List(List("b", "c")), shortest = true))
  }
}
