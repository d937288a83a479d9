/*
 * Adds Option-aware overloads to Spark's DataFrameReader and DataFrameWriter through implicit
 * classes, so optional settings can be passed straight through: None returns the reader or writer
 * unchanged, Some applies the setting.
 */
package io.prophecy.gems

import org.apache.spark.sql.{DataFrameReader, DataFrameWriter}

package object datasetSpec {

  trait DatasetProperties {
    def schema: Option[org.apache.spark.sql.types.StructType]
  }

  implicit class ProphecyDataFrameWriter[T](writer: DataFrameWriter[T]) {

    def option(key: String, value: Option[Any]): DataFrameWriter[T] =
      value match {
        case None        => writer
        // Any value is turned into a string with toString, so Some(true) sets the option to "true"
        // and Some(10) to "10".
        case Some(other) => writer.option(key, other.toString)
      }

    def mode(value: Option[String]): DataFrameWriter[T] = {
      value match {
        case None        => writer
        case Some(other) => writer.mode(other)
      }
    }

  }

  implicit class ProphecyDataFrameReader(reader: DataFrameReader) {

    def option(key: String, value: Option[Any]): DataFrameReader =
      value match {
        case None        => reader
        case Some(other) => reader.option(key, other.toString)
      }

    /**
     * The Option parameter keeps this from clashing with Spark's own schema methods, so
     * Some(schema) is forwarded to reader.schema.
     */
    def schema(
      userSchema: Option[org.apache.spark.sql.types.StructType]
    ): DataFrameReader =
      userSchema match {
        case None        => reader
        case Some(value) => reader.schema(value)
      }

  }

}
