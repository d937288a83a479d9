/*
 * Describes a gem component and runs it through JSON. ComponentSpec fixes a properties type,
 * converts components to and from JsObject, declares validation and change handling, offers
 * helpers for walking Spark schemas by dotted column paths, and keeps an ordered registry of
 * property migrations. ComponentExecTrait wraps one spec for JSON-level callers: it deserializes
 * the incoming objects, calls the matching spec method, serializes the result, and turns
 * exceptions caught by Try into diagnostics or Left errors. The spec's *Str methods work on raw
 * JSON strings and catch nothing. Migrations live in a mutable buffer on each spec instance, so
 * they must be registered before any migration is run or numbered.
 */
package io.prophecy.gems.componentSpec

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.gems._
import io.prophecy.gems.copilot.SelectStmt
import io.prophecy.gems.diagnostics._
import io.prophecy.gems.migration.{
  PropertyMigration,
  PropertyMigrationJS,
  PropertyMigrationObj
}
import io.prophecy.gems.uiSpec.Dialog
import org.apache.spark.sql.types._
import play.api.libs.json._

import scala.collection.mutable.ListBuffer
import scala.util.{Failure, Success, Try}

/**
 * Binds the JSON-facing ComponentExec to one concrete spec, whose path-dependent Component and
 * PropertiesType types it uses throughout.
 */
trait ComponentExecTrait[Spec <: ComponentSpec]
    extends ComponentExec
    with LazyLogging {
  val spec: Spec
  type PropertiesType = spec.PropertiesType

  override def validate(
    componentJsObject: JsObject,
    workflowContext: WorkflowContext
  ): Diagnostics = {
    // Falls back to "" when "id" is missing or is not a JSON string; the id only labels the
    // diagnostic.
    val processId: String =
      (componentJsObject \ "id").asOpt[JsString].map(_.value).getOrElse("")

    // Deserialization and validation share one Try, so malformed JSON and a throwing validator
    // both come back as one Error diagnostic instead of an exception.
    Try(spec.validate(spec.deserializeComponent(componentJsObject))(workflowContext)) match {
      case Failure(exception) =>
        Diagnostic(
          processId,
          s"Encountered exception during validation: ${exception.getMessage}",
          SeverityLevel.Error
        ) :: Nil
      case Success(diagnostics) => diagnostics
    }
  }

  override def onChange(
    oldComponentJsObject: JsObject,
    newComponentJsObject: JsObject,
    workflowContext: WorkflowContext
  ): InstructionExecErrorOr[JsObject] = {
    val processId: String = (newComponentJsObject \ "id")
      .asOpt[JsString]
      .map(_.value)
      .getOrElse("")
    // Both states are decoded inside one Try, so a failure in either gives the same error, and the
    // caller cannot tell which side was bad.
    Try(
      (
        spec.deserializeComponent(oldComponentJsObject),
        spec.deserializeComponent(newComponentJsObject)
      )
    ) match {
      case Failure(exception) =>
        // The exception carries the process id, while the nested Diagnostic is left with an empty
        // id.
        Left(
          InstructionExecDiagnosticsException(
            processId,
            s"Unable to deserialize property: ${exception.getMessage}",
            exception,
            Diagnostic(
              "",
              s"Unable to deserialize property: ${exception.getMessage}",
              SeverityLevel.Error
            ) :: Nil
          )
        )
      case Success((oldComponent, newComponent)) =>
        Try(spec.onChange(oldComponent, newComponent)(workflowContext)) match {
          case Failure(exception) =>
            // The full JSON of both states goes only to debug logging; the error log carries just
            // the id and the exception.
            logger.error(
              s"Error while calling onchange on processId:$processId",
              exception
            )
            logger.debug(
              s"Error while calling onchange on processId:${processId} error:${exception.getMessage} " +
                s"oldComponentJsObject: ${Json.stringify(oldComponentJsObject)} newComponentJsObject: ${Json
                  .stringify(newComponentJsObject)}"
            )
            Left(
              InstructionExecException(
                processId,
                "Exception occurred while running onChange",
                exception
              )
            )
          case Success(finalComponent) =>
            // The spec's returned Component is turned back into a JsObject for the caller.
            Right(spec.serializeComponent(finalComponent))
        }
    }
  }

  /**
    * Get select statement for a target component (used in copilot)
    */
  def getCPStmt(componentJsObject: JsObject): SelectStmt = {
    // Only used for the fallback statement when the spec throws or gives None.
    val componentName = (componentJsObject \ "component")
      .asOpt[JsString]
      .map(_.value)
      .getOrElse("")
    // Both an exception and a None from the spec fall back to a bare SelectStmt of the component
    // name, which is "" if absent.
    Try(spec.getCPStmt(spec.deserializeComponent(componentJsObject))) match {
      case Failure(exception) =>
        logger.error(
          s"Error while calling getCPStmt for componentJson:${Json.stringify(componentJsObject)}",
          exception
        )
        SelectStmt(componentName)
      case Success(selectStmtOption) =>
        selectStmtOption.getOrElse(SelectStmt(componentName))
    }
  }

  /**
   * Returns the decoded Component typed as Any so it can cross the ComponentExec interface and
   * later be passed back into componentSerializer.
   */
  def componentDeserializer(componentJsObject: JsObject): DiagnosticsOr[Any] = {
    Try(spec.deserializeComponent(componentJsObject)) match {
      case Failure(exception) =>
        logger.error("Error occurred while deserializing component", exception)
        val processId: String = (componentJsObject \ "id")
          .asOpt[JsString]
          .map(_.value)
          .getOrElse("")

        Left(
          Diagnostic(
            processId,
            s"Encountered exception during deserialization: ${exception.getMessage}",
            SeverityLevel.Error
          ) :: Nil
        )

      case Success(component) => Right(component)

    }
  }

  def componentSerializer(component: Any): DiagnosticsOr[JsObject] = {
    // A value that is not a Component of this spec's class fails the cast here, and the method
    // returns early with an Error diagnostic that has an empty id.
    val specComponent = Try(component.asInstanceOf[spec.Component]) match {
      case Failure(exception) =>
        logger.error(s"Error occurred while deserializing component: $component", exception)
        return Left(Diagnostic(
          "",
          s"Encountered exception during validation: ${exception.getMessage}",
          SeverityLevel.Error
        ) :: Nil)
      case Success(component) => component
    }

    Try(spec.serializeComponent(specComponent)) match {
      case Failure(exception) =>
        logger.error("Error occurred while serializing component", exception)
        // Unlike the cast failure, this diagnostic can use the component's own id, since the cast
        // has already succeeded.
        Left(Diagnostic(
          specComponent.id,
          s"Encountered exception during serialization: ${exception.getMessage}",
          SeverityLevel.Error
        ) :: Nil)
      case Success(componentJsObject) => Right(componentJsObject)
    }
  }
}

/**
 * Base for a gem definition; concrete specs fill in dialog, validate, onChange and the property
 * (de)serializers, and may override the defaults below.
 */
trait ComponentSpec extends HasNameAndCategory with InstructionValidationUtils {

  /**
   * Using this.type ties the exec's spec.Component to this exact instance's Component, so
   * components pass between them without casts.
   */
  type ComponentExecType = ComponentExecTrait[this.type]

  /* PropertiesType must extend from ComponentProperties.
   * It captures the properties specific to this type of Component.
   */
  type PropertiesType <: ComponentProperties

  def dialog: Dialog

  /**
   * Being an inner case class, Component is a separate type for each spec instance; ports default
   * to an empty NodePorts().
   */
  case class Component(
    id:         String,
    component:  String,
    metadata:   NodeMetadata,
    ports:      NodePorts = NodePorts(),
    properties: PropertiesType
  ) extends ComponentTrait[PropertiesType]

  def validate(component: Component)(
    implicit context: WorkflowContext
  ): Diagnostics
  /**
   * Parse and decode errors are thrown to the caller, and a completed validation always returns
   * Right with the diagnostics as a JSON array string.
   */
  def validateStr(componentStr: String, workflowContextStr: String): Either[String, String] = {
    val component = deserializeComponent(Json.parse(componentStr).as[JsObject])
    implicit val context: WorkflowContext = Json
      .parse(workflowContextStr)
      .as[ComponentWorkflowContext](ComponentWorkflowContext.componentWorkflowContextFormat)

    val diagnostics                       = validate(component)
    Right(Json.toJson(diagnostics).toString())
  }

  def onChange(oldState: Component, newState: Component)(
    implicit context: WorkflowContext
  ): Component
  /**
   * Same contract as validateStr: both states and the context are decoded first, and only a
   * successful onChange is serialized into the Right.
   */
  def onChangeStr(oldStateStr: String, newStateStr: String, workflowContext: String): Either[String, String] = {
    val oldComponent                      = deserializeComponent(Json.parse(oldStateStr).as[JsObject])
    val newComponent                      = deserializeComponent(Json.parse(newStateStr).as[JsObject])
    implicit val context: WorkflowContext = Json
      .parse(workflowContext)
      .as[ComponentWorkflowContext](ComponentWorkflowContext.componentWorkflowContextFormat)

    val finalComponent = onChange(oldComponent, newComponent)
    Right(serializeComponent(finalComponent).toString())
  }

  /**
   * The default None makes ComponentExecTrait.getCPStmt fall back to a bare SelectStmt of the
   * component name.
   */
  def getCPStmt(component: Component): Option[SelectStmt] = None
  /**
   * None when the spec offers no statement; otherwise the statement is written as a JSON string.
   */
  def getCPStmtStr(componentStr: String): Option[String] = {
    val component = deserializeComponent(Json.parse(componentStr).as[JsObject])
    getCPStmt(component).map(x => Json.toJson(x).toString())
  }

  def userReadme: String = {
    ""
  }

  def optimizeCode: Boolean = true

  // Whether this gem allows custom output schema
  def customOutputSchemaEnabled: Boolean = false

  /**
    * Whether configuration of this gem is valid only when all of its
    * inputs are connected.
    */
  def allInputsRequired: Boolean = true

  /**
   * Left results from usedSColumnsNew are dropped, and distinct keeps the first occurrence of each
   * name in the order it first appears.
   */
  def getColumnsToHighlight(
    columns:    List[dataTypes.SColumnType],
    component:  Component,
    aliasUse:   ColumnsUsage = ColumnsUsage.WithoutInputAlias
  ): List[String] = {
    this.usedSColumnsNew(columns, component, aliasUse).collect {
      case Right(x) => x
    }.flatten.distinct
  }

  /**
   * Same merge as the overload above, but each string column is checked through usedSColumnsAuxil
   * with false as its third argument.
   */
  def getColumnsToHighlight(columns: List[String], component: Component): List[String] = {
    columns
      .map(usedSColumnsAuxil(_, component, false))
      .collect { case Right(x) => x }
      .flatten
      .distinct
  }

  /**
   * With shortest, the name grows from its last token until it is unused: for "a.b.c" with used
   * List(List("c")), List("c") is taken, so List("b","c") is returned. Without it, all tokens come
   * back.
   */
  def getTargetTokens(
    inputColumn:  String,
    usedTargetNamesTokenized: List[List[String]],
    shortest: Boolean = false
  ): List[String] = {
    val availableTargetTokens = inputColumn.split('.').toList
    if (shortest) {
      getTargetTokensAuxil(availableTargetTokens.last :: Nil,
                           availableTargetTokens.init,
                           usedTargetNamesTokenized
      )
    } else {
      availableTargetTokens
    }
  }

  // Prepends trailing tokens until the name is no longer among the used ones or no tokens remain
  def getTargetTokensAuxil(usedTargetTokens: List[String],
                           remainingTargetTokens: List[String],
                           usedTargetNames: List[List[String]]
  ): List[String] = {
    // Each step moves one token from remaining to used, so recursion ends within the token count;
    // if every suffix is taken, the full path is returned.
    if (usedTargetNames.contains(usedTargetTokens) && remainingTargetTokens.nonEmpty) {
      getTargetTokensAuxil(remainingTargetTokens.last :: usedTargetTokens,
                           remainingTargetTokens.init,
                           usedTargetNames
      )
    } else usedTargetTokens
  }

  /**
   * Result of isColumnArrayType: whether an array was crossed on the column path.
   */
  sealed trait SchemaPath

  object SchemaPath {
    case object ArrayFound extends SchemaPath
    case object ArrayNotFound extends SchemaPath
  }

  /**
   * The flag is sticky: once an array of structs is crossed, later steps return ArrayFound. With
   * a: array<struct<b:int>> and path a.b, the result is ArrayFound. An array at the last path
   * element is ArrayFound. An array of non-structs with path left over returns the incoming flag.
   * Names match case-insensitively, and a missing schema, an empty path or a name absent from the
   * schema returns the flag unchanged.
   */
  def isColumnArrayType(
    colPath:        List[String],
    flag:           SchemaPath = SchemaPath.ArrayNotFound,
    schemaOption:   Option[StructType] = None
  ): SchemaPath = {
    schemaOption match {
      case None => flag
      case Some(schema) =>
        if (colPath.isEmpty) {
          flag
        } else {
          val headColName = colPath.head
          val colNameMatchesInSchema =
            // If the schema has several fields differing only in case, headOption picks the first
            // of them.
            schema.fields.filter(x => x.name.toLowerCase == headColName.toLowerCase)

          colNameMatchesInSchema.headOption.fold[DataType](NullType)(_.dataType) match {
            case struct: StructType =>
              isColumnArrayType(colPath.tail, flag, Some(struct))
            case array: ArrayType =>
              // An array at the end of the path counts as found, whatever its element type.
              if (colPath.tail.isEmpty) {
                SchemaPath.ArrayFound
              } else {
                array.elementType match {
                  case elementStruct: StructType =>
                    isColumnArrayType(colPath.tail, SchemaPath.ArrayFound, Some(elementStruct))
                  case _ => flag
                }
              }
            // User-defined types are not looked into; like other leaf types they return the
            // incoming flag.
            case _: UserDefinedType[_] => flag
            case _                     => flag
          }
        }
    }
  }

  /**
   * Collects the dotted prefix of every array on the path, outermost first, using the casing of
   * the path rather than the schema. With a: array<struct<b: array<int>>> and path a.b, the result
   * is List("a", "a.b"). Descent stops at the first field that is neither struct nor array, or
   * that is absent.
   */
  def getColumnsToExplode(
    traversedColumns: List[String],
    remainingColumns: List[String],
    schemaOption:     Option[StructType] = None
  ): List[String] = {
    schemaOption match {
      case None => Nil
      case Some(schema) =>
        if (remainingColumns.isEmpty) {
          Nil
        } else {
          val curr                   = remainingColumns.head
          // Matching is case-insensitive, and the first matching field wins.
          val colNameMatchesInSchema = schema.fields.filter(_.name.toLowerCase() == curr.toLowerCase)
          val fullPathTillCurr       = traversedColumns :+ curr

          colNameMatchesInSchema.headOption.fold[DataType](NullType)(_.dataType) match {
            case struct: StructType =>
              getColumnsToExplode(fullPathTillCurr, remainingColumns.tail, Some(struct))
            case array: ArrayType =>
              array.elementType match {
                case elementStruct: StructType =>
                  fullPathTillCurr.mkString(".") :: getColumnsToExplode(fullPathTillCurr,
                                                                        remainingColumns.tail,
                                                                        Some(elementStruct)
                  )
                // An array of non-structs ends the walk here even if path elements remain, since
                // there is no struct left to descend into.
                case _ => fullPathTillCurr.mkString(".") :: Nil
              }
            case _ => Nil
          }
        }
    }
  }

  /**
   * Chooses between direct field names and flattened dotted leaf names in getAllColumns.
   */
  sealed trait SchemaFields

  object SchemaFields {
    case object TopLevel extends SchemaFields
    case object LeafLevel extends SchemaFields
  }

  /**
   * TopLevel gives only direct field names. Otherwise structs and arrays of structs are flattened
   * into dotted leaf names. An array of primitives counts as a leaf, so s: struct<x:int,
   * y:array<int>> gives s.x and s.y. A map, or an array of maps, is a leaf too: its keys are not in
   * the schema.
   */
  def getAllColumns(schemaStruct: StructType, columnType: SchemaFields): List[String] = {
    columnType match {
      case SchemaFields.TopLevel =>
        // Keeps the schema's field order and ignores nesting entirely.
        schemaStruct.fields.map(_.name).toList
      case _ =>
        schemaStruct.fields.toList flatMap { x =>
          x.dataType match {
            case struct: StructType =>
              getAllColumns(struct, columnType) map { c =>
                s"${x.name}.$c"
              }
            case _: MapType => x.name :: Nil
            case array: ArrayType =>
              array.elementType match {
                case elementStruct: StructType =>
                  getAllColumns(elementStruct, columnType) map { c =>
                    s"${x.name}.$c"
                  }
                case _: MapType => x.name :: Nil
                case _          => x.name :: Nil
              }
            case _ =>
              x.name :: Nil
          }
        }
    }
  }

  def getColumnsInSchema(portId: String, state: Component, columnType: SchemaFields): List[String] = {
    // Only input ports are searched; the id match ignores case and takes the first hit, and a
    // missing port or a port without a schema gives Nil.
    val matchedPort = state.ports.inputs.find(_.id.toLowerCase() == portId.toLowerCase)
    matchedPort match {
      case None => Nil
      case Some(port) =>
        if (port.schema.isDefined)
          getAllColumns(port.schema.get, columnType)
        else Nil
    }
  }

  def deserializeProperty(props: String): PropertiesType
  def serializeProperty(props: PropertiesType): String

  /**
   * The as and get calls throw when a field is absent or has the wrong JSON type. The properties
   * are turned back into a string because deserializeProperty takes text.
   */
  def deserializeComponent(componentObj: JsObject): Component = {
    Component(
      (componentObj \ "id").as[JsString].value,
      (componentObj \ "component").as[JsString].value,
      (componentObj \ "metadata").get.as[NodeMetadata],
      (componentObj \ "ports").get.as[NodePorts],
      deserializeProperty(Json.stringify((componentObj \ "properties").get))
    )
  }

  /**
   * serializeProperty must return valid JSON text, since it is parsed back here to nest as an
   * object.
   */
  def serializeComponent(component: Component): JsObject =
    Json.obj(
      "id"         -> component.id,
      "component"  -> component.component,
      "metadata"   -> Json.toJson(component.metadata),
      "ports"      -> Json.toJson(component.ports),
      "properties" -> Json.parse(serializeProperty(component.properties))
    )

  // Registry for PropertyMigration evolutions
  val migrations = ListBuffer.empty[PropertyMigration]

  /**
   * Appends in call order without checking for duplicate numbers; order does not matter for
   * running, because both migrate methods sort by number.
   */
  def registerPropertyEvolution(newMigrations: PropertyMigration*): Unit =
    newMigrations.foreach(e => migrations.append(e))

  /**
   * Applies every migration numbered at or above the given one, ascending: with migrations 1, 2, 3
   * and 2 passed in, it runs 2 then 3. The sort is stable, so equal numbers keep registration
   * order.
   */
  def migrateUp(oldComponentJS: JsObject, currentMigrationNumber: Int): String = {
    val migrationsToBeApplied =
      migrations.filter(_.migrationNumber >= currentMigrationNumber).sortBy(_.migrationNumber)
    migrationsToBeApplied
      .foldLeft(oldComponentJS) {
        case (componentJS: JsObject, evolution: PropertyMigration) =>
          evolution match {
            case e: PropertyMigrationJS => e.up(componentJS)
            // Object migrations round-trip through Component. The cast to the abstract
            // PropertiesType is unchecked at runtime, so a wrong type from up only fails later,
            // where the value is used.
            case e: PropertyMigrationObj =>
              val oldComponent = deserializeComponent(componentJS)
              val newProps     = e.up(oldComponent.properties).asInstanceOf[PropertiesType]
              val newComponent = oldComponent.copy(properties = newProps)
              serializeComponent(newComponent)
          }
      }
      .toString()
  }

  /**
   * Same selection as migrateUp, but run newest first: with migrations 1, 2, 3 and target 2, it
   * runs down on 3 and then on 2.
   */
  def migrateDown(newComponentJS: JsObject, targetMigrationNumber: Int): String = {
    val migrationsToBeApplied = migrations
      .filter(_.migrationNumber >= targetMigrationNumber)
      .sortBy(_.migrationNumber)
      .reverse
    migrationsToBeApplied
      .foldLeft(newComponentJS) {
        case (componentJS: JsObject, evolution: PropertyMigration) =>
          evolution match {
            case e: PropertyMigrationJS => e.down(componentJS)
            case e: PropertyMigrationObj =>
              val newComponent = deserializeComponent(componentJS)
              val oldProps     = e.down(newComponent.properties).asInstanceOf[PropertiesType]
              val oldComponent = newComponent.copy(properties = oldProps)
              serializeComponent(oldComponent)
          }
      }
      .toString()
  }

  /**
   * The highest registered number, or 0 when nothing has been registered.
   */
  def latestMigrationNumber: Int = {
    val allVersions = migrations.map(_.migrationNumber).sorted
    allVersions.lastOption.getOrElse(0)
  }

}

/**
 * JSON-level operations on a component, with an implementation given by ComponentExecTrait above.
 */
trait ComponentExec {

  def validate(componentJsObject: JsObject, workflowContext: WorkflowContext): Diagnostics

  def onChange(oldComponentJsObject: JsObject,
               newComponentJsObject: JsObject,
               workflowContext: WorkflowContext
  ): InstructionExecErrorOr[JsObject]

  def getCPStmt(componentJsObject: JsObject): SelectStmt

  def componentDeserializer(componentJsObject: JsObject): DiagnosticsOr[Any]

  def componentSerializer(component: Any): DiagnosticsOr[JsObject]

}
