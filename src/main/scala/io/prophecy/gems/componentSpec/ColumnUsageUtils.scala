/*
 * Resolves column references written in component expressions against the schemas of the
 * component's input ports, and compares two Spark data types. usedSColumnsNew flattens the
 * references from each SColumnType and resolves each one under the chosen ColumnsUsage mode
 * through usedSColumnsAuxil. usedSColumnsAuxil splits off an optional port alias, tokenises the
 * rest with parseColumnName, picks one input port and walks that port's schema with
 * isColPresentInGivenSchema. Each reference yields either a Diagnostic or a list of "portId##path"
 * strings. getSparkDataTypeDiff normalises both types and diffs their JSON forms, and no state is
 * kept between calls.
 */
package io.prophecy.gems.componentSpec

import io.prophecy.gems.dataTypes.SColumnType
import io.prophecy.gems.diagnostics.{Diagnostic, SeverityLevel}
import io.prophecy.gems.{ComponentTrait, utils}
import org.apache.spark.sql.types.{ArrayType, DataType, MapType, Metadata, StructField, StructType}
import play.api.libs.json.{JsValue, Json}

/**
 * Selects how usedSColumnsNew interprets a reference: with a leading port alias, without one, or
 * both (where a reference that resolves both ways is an error).
 */
sealed trait ColumnsUsage
object ColumnsUsage {

  /*
  Columns are referenced through the port alias.
  eg. Port name -> alias_port Port Schema -> (columnA, columnB, columnC) Join Condition -> `alias_port`.columnA =
  `alias_port`.columnB Expression -> `alias_port`.columnC
   */
  case object WithInputAlias extends ColumnsUsage

  /*
  Columns are referenced without the port alias.
  eg. Port name -> alias_port Port Schema -> (columnA, columnB, columnC)
  Join Condition -> `alias_port`.columnA = `alias_port`.columnB
  Expression -> columnC
   */
  case object WithoutInputAlias extends ColumnsUsage

  /*
  Columns may be referenced with or without the port alias.
  eg. Port name -> alias_port Port Schema -> (columnA, columnB, columnC)
  Join Condition -> `alias_port`.columnA = `alias_port`.columnB
  Expression -> `alias_port`.columnC || columnC
  It flags an ambiguous column when both forms resolve
   */
  case object WithAndWithoutInputAlias extends ColumnsUsage
}
trait ColumnUsageUtils {

  /**
   * Splits on dots that sit outside backticks and drops the backticks themselves, so "a.`b.c`.d"
   * gives List("a", "b.c", "d"). A double dot keeps an empty part ("a..b" gives "a", "", "b"),
   * empty input gives Nil, and an unclosed backtick takes the rest of the string into the last
   * part.
   */
  def parseColumnName(columnExpr: String): Seq[String] = {
    var isBackTickOpen = false
    val tillNow        = StringBuilder.newBuilder
    val fieldNames     = scala.collection.mutable.ListBuffer.empty[String]

    columnExpr.foreach { curr =>
      if (!isBackTickOpen) {
        if (curr == '.') {
          fieldNames.append(tillNow.toString())
          tillNow.clear()
        } else if (curr == '`') {
          // beginning of backtick started
          isBackTickOpen = true
        } else {
          tillNow.append(curr)
        }
      } else {
        // Inside backtick all special characters are allowed
        if (curr == '`') {
          isBackTickOpen = false
        } else {
          tillNow.append(curr)
        }
      }
    }
    // If some leftover is there
    if (tillNow.nonEmpty) {
      // A trailing dot leaves the buffer empty, so "a." gives only List("a"), with no empty last
      // part.
      fieldNames.append(tillNow.toString())
    }
    fieldNames.toList
  }

  def isColPresentInSchema(
    inputColExpression:           String,
    colPath:                      Array[String],
    inputSchema:                  Option[StructType],
    caseMatchedPathFromSchema:    List[String] = Nil
  ): Either[Diagnostic, List[String]] =
    // Delegates unchanged, so both methods return the same result for the same arguments.
    isColPresentInGivenSchema(inputColExpression, colPath, inputSchema, caseMatchedPathFromSchema)

  /**
   * Walks colPath one level per call, matching names case-insensitively and collecting the
   * schema's own spelling. For example, the path ("addr", "city") against field "Addr" of struct
   * type holding "City" gives Right(List("Addr", "City")). Once the path is used up, the collected
   * list is returned.
   */
  def isColPresentInGivenSchema(
    inputColExpression:        String,
    colPath:                   Array[String],
    schema:                    Option[StructType] = None,
    caseMatchedPathFromSchema: List[String] = Nil
  ): Either[Diagnostic, List[String]] =
    if (colPath.isEmpty) {
      Right(caseMatchedPathFromSchema)
    } else {
      val notPresentDiagnostic =
        Diagnostic("", s"$inputColExpression is not present in schema.", SeverityLevel.Error)
      schema match {
        // The schema is None when the port has no schema or when the previous level was not a
        // struct, so any segment still left is reported as not present.
        case None => Left(notPresentDiagnostic)
        case Some(schema) =>
          val headColName              = colPath.head
          val colNameMatchesInSchema = schema.fields.filter(field => field.name.toLowerCase() == headColName.toLowerCase())
          // Two fields that differ only in case, such as "id" and "ID", both match and give the
          // ambiguity error.
          colNameMatchesInSchema.length match {
            case 0 => Left(notPresentDiagnostic)
            case 1 =>
              colNameMatchesInSchema.head.dataType match {
                case dataType: StructType =>
                  isColPresentInGivenSchema(
                    inputColExpression,
                    colPath.tail,
                    Some(dataType),
                    caseMatchedPathFromSchema :+ colNameMatchesInSchema.head.name
                  )
                // An array of structs is walked into its element struct, so "items.price" resolves
                // when items is an array of structs with a price field.
                case ArrayType(elementType, _) =>
                  elementType match {
                    case dataType: StructType => isColPresentInGivenSchema(inputColExpression, colPath.tail, Some(dataType), caseMatchedPathFromSchema :+ colNameMatchesInSchema.head.name)
                    // Any other element type passes None on, so the array must be the last segment
                    // of the path.
                    case _                    => isColPresentInGivenSchema(inputColExpression, colPath.tail, None, caseMatchedPathFromSchema :+ colNameMatchesInSchema.head.name)
                    // Handle array(array()) and array(primitive) and array(map())
                  }
                // Primitives and maps end the walk, and map keys are never resolved as further
                // segments.
                case _ =>
                  isColPresentInGivenSchema(inputColExpression, colPath.tail, None, caseMatchedPathFromSchema :+ colNameMatchesInSchema.head.name)
              }
            case _ => Left(Diagnostic("", s"Ambiguous column $inputColExpression found.", SeverityLevel.Error))
          }
      }
    }

  case class ColumnParts(
      inputColExpression: String,
      portName:           Option[String],
      columnNamesUsed:    Array[String]
  )

  def usedSColumnsAuxil(
    usedColInExp:   String,
    component:      ComponentTrait[_],
    portNameNeeded: Boolean
  ): Either[Diagnostic, List[String]] = {
    // Splits at the first dot only, so "`in0`.a.b" becomes "`in0`" and "a.b".
    val portAndColumns = usedColInExp.split("\\.", 2)

    val colParts: ColumnParts = if (portNameNeeded) {
      val portName = portAndColumns.head.stripPrefix("`").stripSuffix("`")
      // With no dot, the tail is empty and parseColumnName returns Nil, which leads to the "No
      // column name selected" error below.
      val columns  = portAndColumns.tail.mkString("")
      ColumnParts(
        usedColInExp,
        Some(portName),
        parseColumnName(columns).toArray
      )
    } else {
      ColumnParts(
        usedColInExp,
        None,
        parseColumnName(usedColInExp).toArray
      )
    }

    // A reference whose first column part is "_metadata" in any case is accepted with no columns
    // reported, and port and schema checks are skipped.
    if (colParts.columnNamesUsed.headOption.exists(_.toLowerCase == "_metadata")) {
      Right(Nil)
    } else if (portNameNeeded && !component.ports.inputs
        .exists(_.slug.toLowerCase() == colParts.portName.get.toLowerCase())) {
      // The port check runs before the empty-column check, so a reference with an unknown alias
      // and no column reports the missing port.
      Left(
        Diagnostic("", s"No port name found by the name ${colParts.portName.get} in ${colParts.inputColExpression} ", SeverityLevel.Error)
      )
    } else if (colParts.columnNamesUsed.isEmpty) {
      Left(
        Diagnostic("", s"No column name selected from port ${colParts.portName
          .getOrElse("")} in ${colParts.inputColExpression} ", SeverityLevel.Error)
      )
    } else {
      val selected: Either[Diagnostic, io.prophecy.gems.NodePort] = if (portNameNeeded) {
        val matchingPorts = component.ports.inputs.filter(
          _.slug.toLowerCase() == colParts.portName.get.toLowerCase()
        )
        matchingPorts match {
          case Nil =>
            Left(Diagnostic("", s"No input found by the name ${colParts.portName.get}", SeverityLevel.Error))
          case somePort :: Nil => Right(somePort)
          case _ =>
            Left(Diagnostic("", s"Ambiguous column ${colParts.inputColExpression} found.", SeverityLevel.Error))
        }
      } else {
        // Without an alias, a port is a candidate when its top-level schema has a field equal to
        // the first part, ignoring case. Ports with no schema never qualify, and a first part
        // found in two ports is ambiguous.
        val matchingPorts = component.ports.inputs.filter(
          inPort =>
            inPort.schema.isDefined &&
              inPort.schema.get.fields.map(_.name.toLowerCase()).contains(colParts.columnNamesUsed.head.toLowerCase())
        )
        matchingPorts match {
          case Nil =>
            Left(Diagnostic("", s"No match found for column ${colParts.inputColExpression}", SeverityLevel.Error))
          case head :: Nil => Right(head)
          case _ =>
            Left(Diagnostic("", s"Ambiguous column ${colParts.inputColExpression} found.", SeverityLevel.Error))
        }
      }

      selected match {
        case Left(diag) => Left(diag)
        case Right(nodeport) =>
          val portId = nodeport.id
          // Case-insensitive matching against the chosen port's schema also rejects nested parts
          // that the schema lacks.
          isColPresentInSchema(colParts.inputColExpression, colParts.columnNamesUsed, nodeport.schema) match {
            case Left(diag) => Left(diag)
            case Right(matchedPartsFromSchema) if matchedPartsFromSchema.isEmpty =>
              Right(Nil)
            case Right(matchedPartsFromSchema) =>
              // Emits every prefix of the matched path, qualified by port id. For example, port
              // "p1" and List("Addr", "City") give List("p1##Addr", "p1##Addr.City").
              Right(matchedPartsFromSchema.tail.scanLeft(matchedPartsFromSchema.head)(_ + "." + _).map(portId + "##" + _))
          }
      }
    }
  }

  /**
   * Returns one Either for each reference across all columns, in order, so a single bad reference
   * does not hide the others.
   */
  def usedSColumnsNew(
    columns:  List[SColumnType],
    component: ComponentTrait[_],
    aliasUse: ColumnsUsage = ColumnsUsage.WithoutInputAlias
  ): List[Either[Diagnostic, List[String]]] = {
    val usedColFromExpressions = columns
      .flatMap(_.usedColumns)
      .flatten
    usedColFromExpressions.map { x: String =>
      aliasUse match {
        case ColumnsUsage.WithInputAlias => usedSColumnsAuxil(x, component, portNameNeeded = true)
        case ColumnsUsage.WithoutInputAlias => usedSColumnsAuxil(x, component, portNameNeeded = false)
        case _ =>
          // Both readings are always computed. For example, "in0.a" is ambiguous if port in0 has
          // column a and another port has a struct column named in0 with field a.
          val usageWithPortAlias    = usedSColumnsAuxil(x, component, portNameNeeded = true)
          val usageWithoutPortAlias = usedSColumnsAuxil(x, component, portNameNeeded = false)

          // If both usage happens then It a Diagnostic Error
          if (usageWithPortAlias.isRight && usageWithoutPortAlias.isRight) {
            Left(
              Diagnostic("", s"Ambiguous column $x found.", SeverityLevel.Error)
            )
          } else if (usageWithPortAlias.isLeft && usageWithoutPortAlias.isLeft) {
            // If none of the Usage is Right then just return any of the error
            usageWithoutPortAlias
          } else if (usageWithPortAlias.isRight) {
            usageWithPortAlias
          } else {
            usageWithoutPortAlias
          }
      }
    }
  }

  /**
   * Normalises both types with the same rules before diffing, so only differences that survive
   * normalisation appear in the result.
   */
  def getSparkDataTypeDiff(dataType1: DataType, dataType2: DataType, ignoreMetadata: Boolean = false, ignoreNullable: Boolean = false): List[(String, JsValue, JsValue)] = {
    def clearMetadataAndNullField(dataType: DataType): DataType = {
      dataType match {
        case ArrayType(innerType, containsNull) =>
          // With ignoreNullable set, containsNull is forced to true on both sides, which removes
          // nullability differences from the diff.
          new ArrayType(clearMetadataAndNullField(innerType), if (ignoreNullable) true else containsNull)
        case MapType(keyType, valueType, containsNull) =>
          new MapType(clearMetadataAndNullField(keyType), clearMetadataAndNullField(valueType), if (ignoreNullable) true else containsNull)
        case StructType(fields) =>
          val normalisedFields = fields.map { field =>
            // Field names are lowercased whether or not either flag is set, so names that differ
            // only in case never show up as a difference.
            new StructField(
              name = field.name.toLowerCase(),
              dataType = clearMetadataAndNullField(field.dataType),
              nullable = if (ignoreNullable) true else field.nullable,
              metadata = if (ignoreMetadata) Metadata.empty else field.metadata
            )
          }
          new StructType(normalisedFields)
        // Atomic types pass through unchanged.
        case other => other
      }
    }
    // Spark's DataType.json serialisation is parsed into a play-json value so that
    // utils.getJsonDiffs can compare the two trees.
    val modifiedDataTypeJson1 = Json.parse(clearMetadataAndNullField(dataType1).json)
    val modifiedDataTypeJson2 = Json.parse(clearMetadataAndNullField(dataType2).json)
    utils.getJsonDiffs(modifiedDataTypeJson1, modifiedDataTypeJson2)
  }
}
