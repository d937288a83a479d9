/*
 * Models a typed configuration tree whose leaves wrap raw JSON values, and defines the Play JSON
 * formats that read and write it. Each leaf keeps its JsValue as given and converts it only in
 * getValue, so a JSON type that does not match the leaf fails only when read. Records and secrets
 * nest named ConfigRecordField entries, and Configuration wraps one top-level record. Reading an
 * element picks its subclass from the "type" key using the custom tags, and record reading
 * recurses through the field and element formats.
 */
package io.prophecy.gems

import julienrf.json.derived
import play.api.libs.json._

package object config {

  sealed trait ConfigElement {
    def toJson: JsValue

    /**
     * Each subclass narrows the return type, but callers holding a ConfigElement only get Any.
     */
    def getValue: Any // getter method for each component variable
  }

  case class ConfigRecordField(name: String, kind: ConfigElement, optional: Boolean = false, isWorkflowNodeConfiguration: Boolean = false)

  case class IntConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    /**
     * as[JsNumber] throws on a non-number, and intValue truncates fractions, so 2.7 yields 2.
     */
    override def getValue: Int = value.as[JsNumber].value.intValue
  }

  case class LongConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: Long = value.as[JsNumber].value.longValue
  }

  case class ShortConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    /**
     * shortValue wraps out-of-range values, so 40000 becomes -25536.
     */
    override def getValue: Short = value.as[JsNumber].value.shortValue
  }

  case class StringConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: String = value.as[JsString].value
  }

  case class SparkExpressionConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: String = value.as[JsString].value
  }

  case class DoubleConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: Double = value.as[JsNumber].value.doubleValue
  }

  case class FloatConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: Float = value.as[JsNumber].value.floatValue
  }

  case class BooleanConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: Boolean = value.as[JsBoolean].value
  }

  // value has the form "<scope>.<key>"
  case class DBSecretConfig(value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: String = value.as[JsString].value

    /**
     * The split is on a literal dot, so "a.b.c" gives scope "a" and key "b". A value with no dot
     * makes getKey throw an index error.
     */
    def getScope: String = getValue.split("\\.")(0)

    def getKey: String = getValue.split("\\.")(1)
  }

  /**
   * elementType is kept alongside the items, but toJson and getValue return value as stored
   * without checking it.
   */
  case class ArrayConfig(elementType: ConfigElement, value: JsValue) extends ConfigElement {
    override def toJson: JsValue = value
    override def getValue: JsValue = value
  }

  case class RecordConfig(fields: List[ConfigRecordField] = List.empty) extends ConfigElement {
    /**
     * Field order is kept, and each field contributes its kind's value rather than its type
     * description.
     */
    override def toJson: JsValue = JsObject(fields.map(field => field.name -> field.kind.toJson))
    override def getValue: JsValue = this.toJson
  }

  case class SecretConfig(fields: List[ConfigRecordField] = List.empty) extends ConfigElement {
    override def toJson: JsValue = JsObject(fields.map(field => field.name -> field.kind.toJson))
    override def getValue: JsValue = this.toJson
  }

  case class Configuration(record: RecordConfig = RecordConfig()) {

    /**
     * Prints the name-to-value map, which is not the typed shape written by configurationsFormat.
     */
    def toJsonString: String = Json.prettyPrint(toJson);

    def getConfigFieldNames: List[String] = record.fields.map(_.name);

    def getConfigFieldNamesWithType: List[(String, ConfigElement)] =
      record.fields.map(x => (x.name, x.kind));

    def toJson: JsObject = JsObject(
      record.fields.map(c => (c.name -> c.kind.toJson))
    )

    def getValue: JsObject = toJson
  }

  /**
   * These tag strings are what configElementFormat writes into and matches against the "type" key.
   */
  implicit val configurationRecordTypeTag = derived.CustomTypeTag[RecordConfig]("record");
  implicit val configurationBooleanTypeTag = derived.CustomTypeTag[BooleanConfig]("boolean");
  implicit val configurationStringTypeTag = derived.CustomTypeTag[StringConfig]("string");
  implicit val configurationIntTypeTag = derived.CustomTypeTag[IntConfig]("int");
  implicit val configurationLongTypeTag = derived.CustomTypeTag[LongConfig]("long");
  implicit val configurationFloatTypeTag = derived.CustomTypeTag[FloatConfig]("float");
  implicit val configurationShortTypeTag = derived.CustomTypeTag[ShortConfig]("short");
  implicit val configurationDoubleTypeTag = derived.CustomTypeTag[DoubleConfig]("double");
  implicit val configurationDBSecretTypeTag = derived.CustomTypeTag[DBSecretConfig]("databricks_secret")
  implicit val configurationSecretTypeTag = derived.CustomTypeTag[SecretConfig]("secret");
  implicit val configurationSparkExpressionTypeTag = derived.CustomTypeTag[SparkExpressionConfig]("spark_expression")
  implicit val configurationArrayTypeTag = derived.CustomTypeTag[ArrayConfig]("array");
  /**
   * The record, field and element formats refer to one another, so they are lazy to avoid reading
   * an uninitialized val.
   */
  implicit lazy val configurationRecordFormat: OFormat[RecordConfig] = new OFormat[RecordConfig] {
    override def writes(o: RecordConfig): JsObject = Json.obj(
      "type" -> "record",
      "fields" -> Json.toJson[List[ConfigRecordField]](o.fields)
    )

    // as throws instead of returning a JsError when "fields" is missing or malformed.
    override def reads(json: JsValue): JsResult[RecordConfig] = JsSuccess(
      RecordConfig((json \ "fields").as[List[ConfigRecordField]])
    )
  }
  /**
   * WithDefaultValues lets optional and isWorkflowNodeConfiguration be absent, reading them as
   * false.
   */
  implicit lazy val configRecordFieldFormat: OFormat[ConfigRecordField] = Json.using[Json.WithDefaultValues].format[ConfigRecordField];
  /**
   * With the flat tag format, "type" sits beside the subclass's own keys in the same object.
   */
  implicit lazy val configElementFormat: OFormat[ConfigElement] = derived.withTypeTag.oformat(
    derived.TypeTagSetting.UserDefinedName,
    typeTagOFormat = derived.TypeTagOFormat.flat((__ \ "type").format[String])
  );
  /**
   * A Configuration is serialized exactly as its record, with "type" and "fields".
   */
  implicit lazy val configurationsFormat: Format[Configuration] =
    new Format[Configuration] {
      override def reads(json: JsValue): JsResult[Configuration] =
        JsSuccess(Configuration(json.as[RecordConfig]))

      override def writes(configuration: Configuration): JsValue = Json.toJson(configuration.record)
    }
}
