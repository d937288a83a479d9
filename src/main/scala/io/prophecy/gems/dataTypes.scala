/*
 * Holds typed property values, Spark column expressions and secret values, each with a Play JSON
 * format. Scalar properties keep the raw input text beside an optional parsed value and
 * diagnostics. SColumn keeps an expression string and, once read from JSON, a Spark Column parsed
 * with functions.expr. SColumnExpression pairs a target name with an SColumn and forwards column
 * access to it. Secret values are lists of literal, configuration-reference and vault parts,
 * convertible to and from a text form where ${a.b} references configuration and $$ stands for a
 * literal dollar.
 */
package io.prophecy.gems

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.gems.diagnostics.Diagnostics
import play.api.libs.json._
import play.api.libs.functional.syntax._
import org.apache.spark.sql.{Column, functions}

import java.time.LocalDateTime
import scala.util.{Random, Try}

object dataTypes {

  /**
   * Every implementation keeps the unparsed text, an optional parsed value and its diagnostics;
   * being sealed, the trait's implementations all live in this file.
   */
  sealed trait SPropertyType[T] {
    def rawValue: String
    def value: Option[T]
    def diagnostics: Diagnostics

    /** Property type specific validations; by default returns the stored diagnostics.
      *
      * @param propertyPath
      * @param workflowContext
      * @return
      */
    def validate(propertyPath: String = "")(implicit workflowContext: WorkflowContext): Diagnostics =
      diagnostics

    /** Specifies the type of Property like - String/Int/Boolean/Double
      */
    def pType: String

    /** Is the given property empty
      *
      * @param workflowContext
      * @return
      */
    def isEmpty(implicit workflowContext: WorkflowContext): Boolean = value.isEmpty
  }

  object SInt {

    implicit def toInt(s: SInt): Int = 1

    implicit val sIntFormat: Format[SInt] = Json.format[SInt]
  }

  case class SInt(
    rawValue:    String,
    value:       Option[Int] = None,
    diagnostics: Diagnostics = Nil
  ) extends SPropertyType[Int]
      with LazyLogging {

    override def pType: String = "Int"
  }

  object SString {

    /**
     * Falls back to rawValue when no parsed value is present, so SString("abc") converts to "abc".
     */
    implicit def toString(s: SString): String = s.value.getOrElse(s.rawValue)

    implicit val sStringFormat: Format[SString] = Json.format[SString]
  }

  case class SString(
    rawValue:    String,
    value:       Option[String] = None,
    diagnostics: Diagnostics = Nil
  ) extends SPropertyType[String] {

    override def pType: String = "String"

    /**
     * A missing value and a whitespace-only value both count as empty: None and Some("  ") each
     * give true.
     */
    override def isEmpty(implicit workflowContext: WorkflowContext) = value.forall(_.trim.isEmpty)

  }

  object SBoolean {
    implicit val sBooleanFormat: Format[SBoolean] = Json.format[SBoolean]
  }

  case class SBoolean(
    rawValue:    String,
    value:       Option[Boolean] = None,
    diagnostics: Diagnostics = Nil
  ) extends SPropertyType[Boolean]
      with LazyLogging {

    override def pType: String = "Boolean"
  }

  object SDouble {
    implicit val SDoubleFormat: Format[SDouble] = Json.format[SDouble]
    implicit def toFloat(s:      SInt):   Float = 1.0f
  }

  case class SDouble(rawValue: String, value: Option[Double] = None, diagnostics: Diagnostics = Nil)
      extends SPropertyType[Double]
      with LazyLogging {

    override def pType: String = "Double"
  }

  trait SColumnType {
    def columnOption: Option[Column]
    def column:       Column
    def usedColumns:  Option[List[String]]
  }

  object SColumn {
    /**
     * None of these factories set colExpression; only the JSON reader below fills it, so calling
     * column on a locally built SColumn throws until it has been through reads.
     */
    def apply(
      column:      String,
      diagnostics: List[String]
    ): SColumn = SColumn("scala", column, None, None, Some(diagnostics), None)

    def apply(
      column:      String,
      usedColumns: Option[List[String]]
    ): SColumn = SColumn("scala", column, None, usedColumns, None, None)

    def apply(column: String) = new SColumn("scala", column)

    def scala(expression: String) = new SColumn("scala", expression)
    def python(expression: String) = new SColumn("python", expression)
    def sql(expression: String) = new SColumn("sql", expression)

    implicit val format: Format[SColumn] = new Format[SColumn] {

      // Format and expression are required and the other fields optional. sqlExpression is parsed
      // in preference to expression, and a parse failure is caught by Try, leaving colExpression
      // as None instead of failing the read.
      override def reads(json: JsValue): JsResult[SColumn] =
        for {
          format <- (json \ "format").validate[String]
          usedColumns <- (json \ "usedColumns").validateOpt[List[String]]
          diagnosticMessages <- (json \ "diagnosticMessages").validateOpt[List[String]]
          expression <- (json \ "expression").validate[String]
          sqlExpression <- (json \ "sqlExpression").validateOpt[String]
        } yield SColumn(
          format,
          expression,
          Try(sqlExpression.map(functions.expr(_)).getOrElse(functions.expr(expression))).toOption,
          usedColumns,
          diagnosticMessages,
          sqlExpression
        )

      // Only format and expression are written, so a write followed by a read re-parses the column
      // and loses usedColumns, diagnosticMessages and sqlExpression.
      override def writes(o: SColumn): JsValue = Json.obj(
        "format"     -> Json.toJson(o.format),
        "expression" -> Json.toJson(o.expression)
      )

    }

  }

  case class SColumn(
    format:             String,
    expression:         String,
    colExpression:      Option[Column] = None,
    usedColumns:        Option[List[String]] = None,
    diagnosticMessages: Option[List[String]] = None,
    sqlExpression:      Option[String] = None
  ) extends SColumnType {

    /**
     * Throws NoSuchElementException when colExpression is None; unlike columnOption, it does not
     * look at diagnostics.
     */
    def column: Column = colExpression.get

    def unaliasedColumn: Column = columnOptionWithoutAlias.get

    /**
     * Any non-empty diagnostic list hides the column: Some(List("bad")) gives None, while None or
     * Some(Nil) fall through to colExpression.
     */
    def columnOption: Option[Column] = {
      diagnosticMessages.exists(_.nonEmpty) match {
        case true => None
        case _    => colExpression
      }
    }

    def columnOptionWithoutAlias: Option[Column] = {
      diagnosticMessages.exists(_.nonEmpty) match {
        case true => None
        case _    => colExpression
      }
    }
  }

  object SColumnExpression {
    /**
     * The row id and description are optional, and a missing description becomes the empty string.
     */
    implicit val reads: Reads[SColumnExpression] = (json: JsValue) =>
      for {
        _row_id        <- (json \ "_row_id").validateOpt[String]
        target         <- (json \ "target").validate[String]
        expression     <- (json \ "expression").validate[SColumn]
        descriptionOpt <- (json \ "description").validateOpt[String]
      } yield SColumnExpression(_row_id, target, expression, descriptionOpt.getOrElse(""))

    /**
     * writeNullable leaves _row_id out of the JSON object entirely when it is None.
     */
    implicit val writes: Writes[SColumnExpression] = (
      (__ \ "_row_id").writeNullable[String] and
        (__ \ "target").write[String] and
        (__ \ "expression").write[SColumn] and
        (__ \ "description").write[String]
    )(unlift(SColumnExpression.unapply))

    implicit val format: Format[SColumnExpression] = Format(reads, writes)

    def apply(
      target:      String,
      column:      String,
      description: String
    ): SColumnExpression = apply(target, SColumn(column), description)

    def apply(
      target: String,
      column: String
    ): SColumnExpression = apply(target, SColumn(column), "")

    /**
     * The name serves as both target and column reference: apply("age") gives target "age" with
     * the Scala expression col("age").
     */
    def apply(
      column: String
    ): SColumnExpression = apply(column, SColumn("col(\"" + column + "\")"), "")

    def apply(
      target:      String,
      column:      SColumn,
      description: String
    ): SColumnExpression = new SColumnExpression(None, target, column, description)

    def sql(
      target: String,
      column: String
    ): SColumnExpression = new SColumnExpression(None, target, SColumn.sql(column), "")
  }

  case class SColumnExpression(
    _row_id:     Option[String] = None,
    target:      String,
    expression:  SColumn,
    description: String
  ) extends SColumnType
      with TableRow {

    /**
     * A present, non-empty id is kept; otherwise a new one is built from the hash of the current
     * timestamp joined with a random int, passed through math.abs.
     */
    def withRowId: SColumnExpression =
      if (_row_id.exists(_.nonEmpty))
        this
      else
        copy(_row_id = Some(math.abs(s"${LocalDateTime.now().toString}_${Random.nextInt()}".hashCode).toString))

    def column: Column = columnOption.get

    def unaliasedColumn: Column = columnOptionWithoutAlias.get

    /**
     * Takes an implicit context and flattens a missing list to Nil, while the parameterless
     * override below keeps the Option.
     */
    def usedColumns(implicit context: WorkflowContext): List[String] = expression.usedColumns.getOrElse(Nil)

    def columnOption: Option[Column] = expression.columnOption

    def columnOptionWithoutAlias: Option[Column] = expression.columnOptionWithoutAlias

    override def usedColumns: Option[List[String]] = expression.usedColumns
  }

  implicit class SColumnExpressions(columnExpressions: List[SColumnExpression]) {

    /**
     * Reads colExpression directly, so it throws for any expression not filled by the JSON reader
     * and ignores diagnostics.
     */
    def columns: List[Column] = columnExpressions.map(_.expression.colExpression.get)

  }

  sealed trait SecretValuePart {}
  case class TextSecret(value: String) extends SecretValuePart

  case class ConfigSecret(value: List[String]) extends SecretValuePart

  case class VaultSecret(
    providerType: String,
    providerName: Option[String],
    providerId:   Option[String],
    secretScope:  Option[String],
    secretKey:    String
  ) extends SecretValuePart

  case class SecretValue(parts: List[SecretValuePart])

  object SecretValue {
    implicit def toString(s: SecretValue): String = s.toString

    implicit val secretValueFormat = new Format[SecretValue] {

      override def reads(json: JsValue): JsResult[SecretValue] = {
        json.validate[List[SecretValuePart]].map(SecretValue(_))
      }

      override def writes(o: SecretValue): JsValue = Json.toJson(o.parts)
    }
  }

  object SecretValuePart {
    implicit def toString(sp: SecretValuePart): String = sp.toString
    implicit val plainTextFormat: Format[TextSecret] = Json.format[TextSecret]
    implicit val vaultSecretFormat: Format[VaultSecret] = Json.format[VaultSecret]
    implicit val configSecretFormat: Format[ConfigSecret] = Json.format[ConfigSecret]
    implicit val secretValuePartFormat: Format[SecretValuePart] = new Format[SecretValuePart] {

      // Dispatches on the "type" field; an unrecognised type throws an exception out of reads
      // rather than returning a JsError.
      override def reads(json: JsValue): JsResult[SecretValuePart] = {
        (json \ "type").validate[String].flatMap {
          case "literal" =>
            (json \ "value").validate[String].map(TextSecret)
          case "vaultSecret" =>
            (json \ "value").validate[VaultSecret]
          case "pipelineConfiguration" =>
            (json \ "value").validate[List[String]].map(v => ConfigSecret(v))
          case x =>
            throw new Exception(s"Unexpected type:${x}")
        }
      }

      override def writes(o: SecretValuePart): JsValue = {
        // Vault parts are written as a nested object through vaultSecretFormat, while literal and
        // config parts write a bare string or string array under "value".
        val (typeName, secretValueJsValue) = o match {
          case t: TextSecret   => ("literal", Json.toJson(t.value))
          case t: ConfigSecret => ("pipelineConfiguration", Json.toJson(t.value))
          case t: VaultSecret  => ("vaultSecret", Json.toJson(t))
        }
        JsObject(
          Map(
            "type"  -> JsString(typeName),
            "value" -> secretValueJsValue
          )
        )

      }
    }

    /**
     * Each $$ is treated as an escaped dollar and becomes its own TextSecret("$") between
     * segments. For example, "a$$b" gives [TextSecret("a"), TextSecret("$"), TextSecret("b")], and
     * "" gives an empty list.
     */
    def convertTextToSecret(value: String): List[SecretValuePart] = {
      def convertTextToSecretInternal(value: String): List[SecretValuePart] = {
        // Matches ${...} with no braces inside. The inner text is split on dots, so ${db.user}
        // becomes ConfigSecret(List("db", "user")).
        val configPattern = "\\$\\{[^\\{\\}]*\\}"
        val configParts: List[SecretValuePart] = configPattern.r
          .findAllIn(value)
          .map(v => ConfigSecret(v.drop(2).dropRight(1).split("\\.").toList))
          .toList
        // split drops trailing empty strings, so the padding keeps the text list at least as long
        // as the config list and zip loses no config part. Tracing "x${a.b}y": text parts [x, y,
        // ""] zip [Config(a,b), ""] interleave to [x, Config(a,b), y, ""], and the filter leaves
        // [x, Config(a,b), y].
        val textParts: List[SecretValuePart] = (value
          .split(configPattern)
          .toList
          .map(v => TextSecret(v))) ++ List.fill(configParts.length)(TextSecret(""))
        // Interleave text and config parts, dropping empty text parts
        textParts
          .zip(configParts ++ List(TextSecret("")))
          .flatMap(v => List(v._1, v._2))
          .filter(v =>
            v match {
              case p: TextSecret => p.value != ""
              case _ => true
            }
          )
      }

      val result = value
        .split("\\$\\$")
        .toList
        .flatMap(v => convertTextToSecretInternal(v) ++ List(TextSecret("$")))
      // Every segment has a "$" appended, but split discards a trailing empty segment. The last
      // "$" is therefore kept only when the input really ended with $$: "a$$" splits to ["a"] and
      // keeps [a, $].
      if (value.endsWith("$$")) result else result.dropRight(1)
    }

    /**
     * Config parts are rejoined with dots inside ${}, and every $ in text is doubled, so the
     * TextSecret("$") made from "$$" comes back as "$$". Only config and text parts have a case
     * here; any other part raises a MatchError.
     */
    def convertSecretToText(parts: List[SecretValuePart]): String = {
      parts
        .map(v => {
          v match {
            case ConfigSecret(value) => "${" + value.mkString(".") + "}"
            case TextSecret(value)   => value.replace("$", "$$")
          }
        })
        .mkString("")
    }
  }
}
