/*
 * Runs a local Spark session to check the Option-taking option, mode and schema calls imported
 * from datasetSpec. Some passes its value on to Spark, and None leaves that setting at Spark's
 * default.
 */
package io.prophecy.gems

import io.prophecy.gems.datasetSpec._
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.nio.file.Files

class SparkReadWriteTest {

  @Test def optionalSettingsReachSparkOnlyWhenSet(): Unit = {
    val spark = SparkSession.builder().master("local[1]").appName("gems").getOrCreate()
    try {
      import spark.implicits._
      val path = Files.createTempDirectory("gems").resolve("out").toString
      List((1, "a"), (2, "b")).toDF("id", "name").write
        .option("header", Some(true))
        .option("sep", None)
        .mode(Some("overwrite"))
        .csv(path)
      // mode(None) resets nothing, so the later mode(Some("append")) adds a third row to the same
      // directory.
      List((3, "c")).toDF("id", "name").write.mode(None).option("header", Some(true)).format("csv").mode(Some("append")).save(path)

      val schema = StructType(List(StructField("id", IntegerType), StructField("name", StringType)))
      val typed  = spark.read.option("header", Some(true)).schema(Some(schema)).csv(path)
      assertEquals(schema, typed.schema)
      assertEquals(List(1, 2, 3), typed.collect().map(_.getInt(0)).sorted.toList)

      // With no header option the header lines are read as data. That gives Spark's _c0/_c1 names
      // and 5 rows: the 3 data rows plus the header lines the two writes left.
      val untyped = spark.read.option("header", None).schema(None).csv(path)
      assertEquals(List("_c0", "_c1"), untyped.columns.toList)
      assertEquals(5, untyped.count())
    } finally spark.stop()
  }
}
