/*
 * Defines the data carried by pipeline components: node metadata, input and output port
 * descriptions with optional Spark schemas, and data-explorer filter and sort settings, each
 * paired with a Play JSON Format so it can be written to JSON and read back. Spark StructType and
 * StructField values are encoded through Spark's own JSON schema text, and the port and field
 * formats reuse that encoding. Next to these are stateless string helpers that quote column names,
 * clean SQL aliases and parse integer or long literals, plus a macro annotation that adds a method
 * to a class.
 */
package io.prophecy

import enumeratum.{Enum, EnumEntry}
import org.apache.spark.sql.types._
import play.api.libs.json._

import scala.annotation.StaticAnnotation
import scala.language.experimental.macros
import scala.reflect.macros.whitebox

package object gems {

  trait WorkflowContext

  trait WorkflowContextElement

  case object EmptyWorkflowContext extends WorkflowContext

  case object ValidateSchemaWorkflowContext extends WorkflowContext

  case class NodeMetadata(
    label:         String,
    slug:          String,
    x:             Double = 0,
    y:             Double = 0,
    phase:         Long = 0,
    cache:         Boolean = false,
    detailedStats: Boolean = false,
    isImported:    Boolean = false
  ) {
    def withoutCoordinates(): NodeMetadata =
      // Returns the same instance when both coordinates are already zero, so no copy is made in
      // that case.
      if (this.x == 0 && this.y == 0) this
      else this.copy(x = 0, y = 0)

    def withoutLabelSlug(): NodeMetadata = this.copy(label = "", slug = "")

    /**
     * Clears position, label and slug but keeps phase, cache, detailedStats and isImported.
     */
    def reset(): NodeMetadata = this.withoutCoordinates().withoutLabelSlug()
  }

  implicit val nodeMetadataFormat = Json.format[NodeMetadata]

  case class SparkDataExplorerProperties(
    filter: Option[SparkDataExplorerProperties.Filter] = None,
    sorts:  Seq[SparkDataExplorerProperties.Sort] = Nil
  )

  object SparkDataExplorerProperties {
    sealed trait Expression

    object Expression {
      case class Field(value: String) extends Expression

      case class Literal(value: String) extends Expression

      implicit val format: Format[Expression] = {
        import julienrf.json.derived.flat.oformat
        // The flat derivation writes each Expression as an object whose "type" field holds the
        // case class name beside its own fields, e.g. {"type":"Field","value":"age"}, and reads
        // the subtype back from that field.
        oformat((__ \ "type").format[String])
      }
    }

    sealed trait Filter
    object Filter {
      sealed case class Operator(op: String) extends EnumEntry
      object Operator extends Enum[Operator] {
        object `<` extends Operator("<")

        object `<=` extends Operator("<=")

        object `>` extends Operator(">")

        object `>=` extends Operator(">=")

        object `=` extends Operator("=")

        object `!=` extends Operator("!=")

        object in extends Operator("in")

        override def values: IndexedSeq[Operator] = findValues

        // Operators are (de)serialized as their plain symbol string
        implicit val format: Format[Operator] = new Format[Operator] {
          def writes(o: Operator): JsValue = JsString(o.op)

          // Any string other than the seven symbols, or any non-string JSON value, throws a
          // RuntimeException instead of returning a JsError, so callers see an exception and not a
          // failed JsResult.
          def reads(json: JsValue): JsResult[Operator] = json match {
            case JsString("<")  => JsSuccess(`<`)
            case JsString("<=") => JsSuccess(`<=`)
            case JsString(">")  => JsSuccess(`>`)
            case JsString(">=") => JsSuccess(`>=`)
            case JsString("=")  => JsSuccess(`=`)
            // Qualified so the name points to the enum entry and not to the != method that every
            // object inherits.
            case JsString("!=") => JsSuccess(Operator.`!=`)
            case JsString("in") => JsSuccess(in)
            case origin =>
              throw new RuntimeException(s"$origin is not a valid operator.")
          }
        }
      }

      sealed trait CompositeOperator extends EnumEntry

      object CompositeOperator extends Enum[CompositeOperator] {
        case object AND extends CompositeOperator

        case object OR extends CompositeOperator

        override def values: IndexedSeq[CompositeOperator] = findValues

        implicit val format: Format[CompositeOperator] = {
          // Case objects carry no fields, so AND is written as {"type":"AND"}; Order below follows
          // the same shape.
          julienrf.json.derived.flat.oformat((__ \ "type").format[String])
        }
      }

      /**
       * The operator is written as its bare symbol through the Operator format, while each side
       * carries its own "type" tag, e.g.
       * {"type":"Binary","lhs":{"type":"Field","value":"a"},"op":"<","rhs":{"type":"Literal","value":"5"}}.
       */
      case class Binary(lhs: Expression, op: Operator, rhs: Expression) extends Filter

      /**
       * Filters nest recursively, so a tree such as (a < 5 AND (b = 1 OR c != 2)) is one Composite
       * holding a Binary and another Composite.
       */
      case class Composite(op: CompositeOperator, filters: Seq[Filter])
          extends Filter

      implicit val format: Format[Filter] = {
        import julienrf.json.derived.flat.oformat
        oformat((__ \ "type").format[String])
      }
    }

    sealed trait Sort
    object Sort {
      sealed trait Order extends EnumEntry

      object Order extends Enum[Order] {
        case object Asc extends Order

        case object Desc extends Order

        override def values: IndexedSeq[Order] = findValues

        implicit val format: Format[Order] = {
          import julienrf.json.derived.flat.oformat
          oformat((__ \ "type").format[String])
        }
      }

      case class Simple(exp: Expression, order: Order) extends Sort

      implicit val format: Format[Sort] = {
        import julienrf.json.derived.flat.oformat
        oformat((__ \ "type").format[String])
      }
    }

    implicit val format = Json.format[SparkDataExplorerProperties]
  }

  case class NodePort(
    id:                String,
    slug:              String,
    schema:            Option[StructType] = None,
    isStreaming:       Option[Boolean] = None,
    dataExplorerProps: Option[SparkDataExplorerProperties] = None
  )

  implicit val nodePortFormat: Format[NodePort] = new Format[NodePort] {

    override def reads(json: JsValue): JsResult[NodePort] = {
      // id and slug are read with as, so a missing or non-string value throws a JsResultException
      // rather than producing a JsError.
      val id             = (json \ "id").as[String]
      val slug           = (json \ "slug").as[String]
      // The schema JSON is re-serialized and parsed by Spark; a top-level type that is not a
      // struct fails at the cast with a ClassCastException.
      val schema         = (json \ "schema").toOption.map { schemaJS =>
        DataType.fromJson(Json.stringify(schemaJS)).asInstanceOf[StructType]
      }
      val isStreaming    = (json \ "isStreaming").toOption.map(_.as[Boolean])
      val dataExplorerProps = (json \ "dataExplorerProps").toOption.map(_.as[SparkDataExplorerProperties])

      JsSuccess(
        NodePort(
          id,
          slug,
          schema,
          isStreaming = isStreaming,
          dataExplorerProps = dataExplorerProps
        )
      )
    }

    override def writes(o: NodePort): JsValue = {
      // Fields are added only when defined, so a None is left out of the object rather than
      // written as null.
      var base = Json.obj("id" -> o.id, "slug" -> o.slug)
      if (o.schema.isDefined) {
        base += ("schema" -> Json.parse(o.schema.get.json))
      }
      if (o.isStreaming.isDefined) {
        base += ("isStreaming" -> JsBoolean(o.isStreaming.get))
      }
      if (o.dataExplorerProps.isDefined) {
        base += ("dataExplorerProps" -> Json.toJsObject(o.dataExplorerProps.get))
      }
      base
    }
  }

  case class NodePorts(
    inputs:               List[NodePort] = Nil,
    outputs:              List[NodePort] = Nil,
    selectedInputFields:  List[String] = Nil,
    isCustomOutputSchema: Boolean = false,
    autoUpdateOnRun:      Boolean = false
  )

  /**
   * Resolves the element format of the input and output lists through nodePortFormat above.
   */
  implicit val nodePortsFormat: OFormat[NodePorts] = Json.format[NodePorts]

  trait ComponentTrait[PropertiesType <: ComponentProperties] {
    val component: String
    val metadata:  NodeMetadata
    val ports:     NodePorts
    val properties: PropertiesType
  }

  trait HasNameAndCategory {
    def name: String
    def category: String
  }

  trait ComponentCode

  trait ComponentProperties

  case class Property(label: String, description: String = "")

  /**
   * The LinkedHashMap keeps columns in insertion order, so the schema summary lists them in the
   * order they were added.
   */
  case class InputPortSchema(
    slug:          String,
    schemaSummary: collection.mutable.LinkedHashMap[String, DataType]
  )

  trait TableRow {

    def _row_id: Option[String]

  }

  case class ConfigColumn(name: String, value: String)
  object ConfigColumn {

    implicit val format: Format[ConfigColumn] = Json.format[ConfigColumn]
  }

  def sanitizedSqlAlias(column: String): String = {
    // A name needs at least two characters and a word character other than a digit first to pass
    // unchanged, so a single letter like "a" also goes through the sanitizing branch.
    val NAME_PATTERN   = "^[^0-9\\W][\\w]+$".r.pattern
    val shouldSanitize = !NAME_PATTERN.matcher(column).matches()

    if (shouldSanitize) {
      // Strips every non-word character, and a leading underscore is added when the result is
      // empty or starts with a digit: "order-id" gives "orderid", "1st" gives "_1st" and "$" gives
      // "_".
      val columnNameWithoutSpecialChars = column.replaceAll("\\W", "")
      if (columnNameWithoutSpecialChars.trim.isEmpty || columnNameWithoutSpecialChars.head.isDigit)
        "_" + columnNameWithoutSpecialChars
      else
        columnNameWithoutSpecialChars
    } else column

  }

  def specialCharacters = collection.Set(".", ":", " ", "-", "$")

  def sanitizeColumnPart(part: String) = {
    // A part is wrapped in backticks when it contains one of the special characters or starts with
    // a digit, e.g. "1col" gives "`1col`"; an empty part passes unchanged.
    val shouldSanitize = (specialCharacters.map(part.contains).foldLeft(false)(_ || _)) ||
      (part.nonEmpty && part(0).isDigit)
    if (shouldSanitize) {
      "`" + part + "`"
    } else {
      part
    }
  }

  def sanitizedColumn(column: String): String = {
    // Since the name is split on dots first, no part reaches sanitizeColumnPart holding a dot: "a
    // b.c" gives "`a b`.c".
    val sanitized = for (x <- column.split('.')) yield {
      sanitizeColumnPart(x)
    }
    sanitized.mkString(".")
  }

  def getColumnNameWithoutBackticks(column: String): String = {
    // Removes one backtick from each end of every dotted part, so "`a b`.c" returns to "a b.c".
    column
      .split('.')
      .map(data => strip(data, "`"))
      .mkString(".")
  }

  def strip(inputString: String, strToStrip: String): String =
    inputString.stripPrefix(strToStrip).stripSuffix(strToStrip)

  def getExprLanguage(format: String) = {
    // Any format other than the three listed throws a MatchError.
    format match {
      case "sql"    => "spark-sql"
      case "scala"  => "spark-scala"
      case "python" => "pyspark"
    }
  }

  def getIntOption(inputStr: String): Option[Int] = {
    val s = inputStr.trim
    s match {
      case s if s.isEmpty                                                        => None
      case s if s.forall(_.isDigit)                                              => s.toIntOption
      // A leading '-' is checked before the digit-only tail is parsed, so "-12" gives Some(-12); a
      // number beyond Int range gives None, so that isLong can tell it.
      case s if s.head == '-' && s.tail.nonEmpty && s.tail.forall(_.isDigit)    => s.toIntOption
      case s if s.head == '+' && s.tail.nonEmpty && s.tail.forall(_.isDigit)    => s.tail.toIntOption
      case _                                                                     => None
    }
  }
  /**
   * True only for values that fit a Long but not an Int: "3000000000" gives true, while "12" gives
   * false because getIntOption also succeeds.
   */
  def isLong(s: String): Boolean = getLongOption(s).isDefined && getIntOption(s).isEmpty

  def getLongOption(inputStr: String): Option[Long] = {
    val s = inputStr.trim
    s match {
      case s if s.isEmpty                                                        => None
      // Unlike getIntOption, this calls toLong directly, so a digit string beyond Long range
      // throws NumberFormatException instead of giving None.
      case s if s.forall(_.isDigit)                                              => Some(s.toLong)
      // The tail holds digits only, so Math.abs leaves it unchanged and the negation gives the
      // signed value, e.g. "-42" gives Some(-42).
      case s if s.head == '-' && s.tail.nonEmpty && s.tail.forall(_.isDigit)    => Some(-Math.abs(s.tail.toLong))
      case s if s.head == '+' && s.tail.nonEmpty && s.tail.forall(_.isDigit)    => Some(s.tail.toLong)
      case _                                                                     => None
    }
  }

  // Macro annotation that appends a myNewMethod() to the annotated class
  class AddMethodToClass extends StaticAnnotation {

    def macroTransform(annottees: Any*): Any =
      macro AddMethodToClassImpl.impl
  }

  object AddMethodToClassImpl {

    def impl(c: whitebox.Context)(annottees: c.Expr[Any]*): c.Expr[Any] = {
      import c.universe._

      // Matches only when exactly one class tree is annotated; a class annotated together with its
      // companion object arrives as two trees, and objects or traits do not fit the pattern, so
      // all of these reach the abort branch.
      annottees.map(_.tree).toList match {
        case q"$mods class $tpname[..$tparams] $ctorMods(...$paramss) extends ..$parents { $self => ..$stats }" :: Nil =>
          val newMethod    = q"""def myNewMethod(): Unit = println("New method added by smacro annotation")"""
          // The new method goes after the existing body statements, and modifiers, type
          // parameters, constructor and parents are rebuilt unchanged.
          val updatedStats = stats :+ newMethod
          val result =
            q"$mods class $tpname[..$tparams] $ctorMods(...$paramss) extends ..$parents { $self => ..$updatedStats }"
          c.Expr[Any](result)

        case _ =>
          c.abort(
            c.enclosingPosition,
            "Annotation can only be applied to classes"
          )
      }
    }
  }

  implicit val structTypeFormat = new Format[StructType] {
    override def writes(o: StructType): JsValue =
      Json.parse(o.json)

    override def reads(json: JsValue): JsResult[StructType] =
      // Always returns JsSuccess; malformed schema JSON makes Spark's parser throw, and a
      // non-struct type fails at the cast.
      JsSuccess(DataType.fromJson(json.toString()).asInstanceOf[StructType])
  }

  // A single field is (de)serialized by wrapping it into a one-field StructType
  implicit val structFieldFormat = new Format[StructField] {

    override def writes(o: StructField): JsValue = {
      // The field is encoded as a one-field StructType, and the single element of its "fields"
      // array is returned.
      Json.toJson(StructType(List(o))).as[JsObject].value("fields").as[JsArray].value.head
    }

    override def reads(json: JsValue): JsResult[StructField] = {
      val emptyStructJson = Json.toJson(new StructType(Array.empty[StructField])).as[JsObject]
      // Replaces the empty "fields" array of a struct JSON with an array holding only this field,
      // then decodes it with structTypeFormat and takes that one field.
      val structJson      = emptyStructJson ++ JsObject(collection.Map("fields" -> JsArray(List(json))))
      JsSuccess(structJson.as[StructType].fields.head)
    }
  }

}
