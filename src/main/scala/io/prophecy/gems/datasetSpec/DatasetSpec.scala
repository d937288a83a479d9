/*
 * Converts a dataset gem's state between its JSON form and a typed Component, and runs the gem's
 * hooks on that typed value. DatasetSpec declares the typed hooks, the property serializers and a
 * registry of property migrations. DatasetSpecExecEnhanced puts the untyped JSON entry points of
 * DatasetSpecExec in front of those hooks, turning thrown exceptions into Diagnostics or
 * InstructionExecError values. Data runs from JSON through deserializeComponent, then a hook, then
 * serializeComponent back to JSON. The migrations buffer is mutable per DatasetSpec instance, so
 * registerPropertyEvolution has to run before migrateUp, migrateDown or latestMigrationNumber if
 * they are to see those migrations.
 */
package io.prophecy.gems.datasetSpec

import com.typesafe.scalalogging.LazyLogging
import io.prophecy.gems._
import io.prophecy.gems.componentSpec._
import io.prophecy.gems.diagnostics.{Diagnostic, Diagnostics, DiagnosticsOr, SeverityLevel}
import io.prophecy.gems.dataTypes.SColumnExpression
import io.prophecy.gems.migration.{PropertyMigration, PropertyMigrationJS, PropertyMigrationObj}
import io.prophecy.gems.uiSpec.DatasetDialog
import org.apache.spark.sql.types.StructType
import play.api.libs.json._

import scala.util.{Failure, Success, Try}

/**
 * JSON based entry points of a dataset, working on untyped component state.
 */
trait DatasetSpecExec {
  def validate(componentJsObject: JsObject)(implicit context: WorkflowContext): Diagnostics

  def onChange(oldComponentJsObject: JsObject, newComponentJsObject: JsObject)(
    implicit context:                         WorkflowContext
  ): InstructionExecErrorOr[JsObject]

  def componentSerializer(component: Any): DiagnosticsOr[JsObject]

  def componentDeserializer(componentJsObject: JsObject): DiagnosticsOr[Any]
}

/**
 * DatasetSpecExecEnhanced implements JSON ser/deser for all the APIs keeping the type information.
 * Developers can extend DatasetSpecExec.
 * It remains hidden behind the DatasetSpec trait for better readability
 */
trait DatasetSpecExecEnhanced[Spec <: DatasetSpec] extends DatasetSpecExec with LazyLogging {
  /**
   * Every JSON entry point below delegates to this spec, and componentDeserializer returns its
   * path-dependent Component type.
   */
  val spec: DatasetSpec

  override def validate(componentJsObject: JsObject)(implicit context: WorkflowContext): Diagnostics = {
    // Used only to tag the diagnostic; a missing or non-string "id" gives an empty string.
    val processId = (componentJsObject \ "id").asOpt[JsString].map(_.value).getOrElse("")
    // The Try covers both deserialization and validation, so a malformed component and a throwing
    // validate both end up as one Error diagnostic.
    Try {
      spec.validate(spec.deserializeComponent(componentJsObject))
    } match {
      case Failure(exception) =>
        Diagnostic(
          processId,
          "Encountered exception during validation: " + exception.getMessage,
          SeverityLevel.Error
        ) :: Nil
      case Success(diagnostics) => diagnostics
    }
  }

  override def onChange(oldComponentJsObject: JsObject, newComponentJsObject: JsObject)(
    implicit context:                         WorkflowContext
  ): InstructionExecErrorOr[JsObject] = {
    val processId = (newComponentJsObject \ "id").asOpt[JsString].map(_.value).getOrElse("")
    // Both states are parsed in one Try, so a failure in either is reported under the new
    // component's id, while the nested Diagnostic has an empty path.
    Try {
      (spec.deserializeComponent(oldComponentJsObject), spec.deserializeComponent(newComponentJsObject))
    } match {
      case Failure(exception) =>
        Left(
          InstructionExecDiagnosticsException(
            processId,
            "Unable to deserialize property: " + exception.getMessage,
            exception,
            diagnostics = Diagnostic(
              "",
              s"Unable to deserialize property: ${exception.getMessage}",
              SeverityLevel.Error
            ) :: Nil
          )
        )
      case Success((oldComponent, newComponent)) =>
        Try {
          spec.onChange(oldComponent, newComponent)
        } match {
          case Failure(exception) =>
            // The full JSON of both states is written only at debug level; the error log carries
            // just the id and the exception.
            logger.error(s"Error while calling onchange on processId:$processId", exception)
            logger.debug(
              s"Error while calling onchange on processId:$processId error:${exception.getMessage} oldComponentJsObject: ${Json.stringify(oldComponentJsObject)} newComponentJsObject: ${Json.stringify(newComponentJsObject)}"
            )
            Left(
              InstructionExecException(
                processId,
                "Exception occurred while running onChange",
                exception
              )
            )
          // serializeComponent sits outside both Try blocks, so an exception it throws reaches the
          // caller instead of becoming a Left.
          case Success(finalComponent) => Right(spec.serializeComponent(finalComponent))
        }
    }
  }

  /**
   * The return type narrows the trait's DiagnosticsOr[Any] to the spec's own Component.
   */
  def componentDeserializer(componentJsObject: JsObject): DiagnosticsOr[spec.Component] =
    Try {
      spec.deserializeComponent(componentJsObject)
    } match {
      case Failure(exception) =>
        logger.error("Error occurred while deserializing component", exception)
        Left(
          Diagnostic(
            (componentJsObject \ "id").asOpt[JsString].map(_.value).getOrElse(""),
            "Encountered exception during deserialization: " + exception.getMessage,
            SeverityLevel.Error
          ) :: Nil
        )
      case Success(component) => Right(component)
    }

  def componentSerializer(component: Any): DiagnosticsOr[JsObject] =
    Try {
      // A value that is not a Component throws ClassCastException here, which becomes an Error
      // diagnostic with an empty path.
      component.asInstanceOf[spec.Component]
    } match {
      case Failure(exception) =>
        logger.error("Error occurred while deserializing component: " + component, exception)
        Left(
          Diagnostic(
            "",
            "Encountered exception during validation: " + exception.getMessage,
            SeverityLevel.Error
          ) :: Nil
        )
      case Success(specComponent) =>
        Try {
          spec.serializeComponent(specComponent)
        } match {
          case Failure(exception) =>
            logger.error("Error occurred while serializing component", exception)
            Left(
              Diagnostic(
                specComponent.id,
                "Encountered exception during serialization: " + exception.getMessage,
                SeverityLevel.Error
              ) :: Nil
            )
          case Success(componentJsObject) => Right(componentJsObject)
        }
    }
}

trait DatasetSpec {

  /**
   * Name of the dataset
   */
  def name: String

  /**
   * Type of the dataset
   */
  def datasetType: String

  /**
   * Defaults to "batch" unless a spec overrides it.
   */
  def mode: String = "batch"

  /**
   * Properties type
   */
  type PropertiesType <: DatasetProperties

  /**
   * This is used for serializing state.
   * When implementing a new DatasetSpec define this to default such that it resolves to the top object
   */
  type DatasetExecType = DatasetSpecExecEnhanced[this.type]

  /**
   * Gem level state. The is passed around in all methods.
   */
  case class Component(
    id:         String,
    component:  String,
    metadata:   NodeMetadata,
    ports:      NodePorts = NodePorts(),
    properties: PropertiesType,
    group:      Option[String] = None
  )

  def sourceDialog: DatasetDialog
  def targetDialog: DatasetDialog

  /**
   * Validate component
   *
   * @param component
   * @return list of diagnostics. If list is empty we can assume there are no errors. Also ignores warning.
   */
  def validate(component: Component)(implicit context: WorkflowContext): List[Diagnostic] = {
    // Default implementation
    component.properties.schema match {
      // Schema checks run only when the properties carry a schema; None yields no diagnostics.
      case Some(value) => validateSchema(value)
      case _           => Nil
    }
  }

  /**
   * Parses both strings and reads the context as a ComponentWorkflowContext; parse or read errors
   * are thrown rather than returned, and the result is always Right holding the diagnostics as a
   * JSON array.
   */
  def validateStr(componentStr: String, workflowContextStr: String): Either[String, String] = {
    val diagnostics = validate(deserializeComponent(Json.parse(componentStr).as[JsObject]))(
      Json.parse(workflowContextStr).as[ComponentWorkflowContext]
    )
    Right(Json.toJson(diagnostics).toString())
  }

  /**
   * Handle changes to component
   *
   * @param oldState
   * @param newState
   * @return new updated state
   */
  def onChange(oldState: Component, newState: Component)(implicit context: WorkflowContext): Component

  /**
   * Same string round trip as validateStr: parse both states, run onChange, return the serialized
   * result as Right; exceptions propagate to the caller.
   */
  def onChangeStr(oldStateStr: String, newStateStr: String, workflowContext: String): Either[String, String] = {
    val oldComponent = deserializeComponent(Json.parse(oldStateStr).as[JsObject])
    val newComponent = deserializeComponent(Json.parse(newStateStr).as[JsObject])

    val finalComponent = onChange(oldComponent, newComponent)(Json.parse(workflowContext).as[ComponentWorkflowContext])
    Right(serializeComponent(finalComponent).toString())
  }

  /**
   * Whether to optimize the code
   */
  def optimizeCode: Boolean = true

  /**
   * Helper function to validate schema
   *
   * @return list of diagnostics. If list is empty we can assume there are no errors.
   */
  def validateSchema(schema: StructType): List[Diagnostic] = {
    // Duplicates are matched case-insensitively: fields "Id", "name", "ID" give one Error at
    // "properties.schema.fields[2].name". Any empty name is reported as empty, never as a
    // duplicate, because that check comes first.
    val diagnostics = new scala.collection.mutable.ListBuffer[Diagnostic]()
    val fieldNames = scala.collection.mutable.Set[String]()
    schema.fieldNames.zipWithIndex.foreach {
      case (fieldName, idx) =>
        if (fieldName.isEmpty)
          diagnostics += Diagnostic(
            s"properties.schema.fields[$idx].name",
            "Field name cannot be empty [Properties]",
            SeverityLevel.Error
          )
        else if (fieldNames(fieldName.toLowerCase())) {
          diagnostics += Diagnostic(
            s"properties.schema.fields[$idx].name",
            s"Duplicate column name $fieldName",
            SeverityLevel.Error
          )

        }
        // The lowercased name is recorded even after a reported duplicate; because the collection
        // is a set, this changes nothing.
        fieldNames += fieldName.toLowerCase()
    }
    diagnostics.toList
  }

  /**
   * Each row yields at most one diagnostic, checked in order: blank target, then blank expression
   * text, then a missing parsed colExpression. A blank target in row 1 gives
   * "properties.<propertyName>[1].target". The result is a mutable buffer so callers can append
   * their own diagnostics.
   */
  def validateExpTable(
    expressions:  List[SColumnExpression],
    propertyName: String
  ): scala.collection.mutable.ListBuffer[Diagnostic] = {
    val diagnostics = scala.collection.mutable.ListBuffer[Diagnostic]()
    expressions.zipWithIndex.foreach {
      case (expr, idx) =>
        if (expr.target.trim.isEmpty)
          diagnostics += Diagnostic(
            s"properties.$propertyName[$idx].target",
            "Target cannot be empty.",
            SeverityLevel.Error
          )
        else if (expr.expression.expression.trim.isEmpty)
          diagnostics += Diagnostic(
            s"properties.$propertyName[$idx].expression.expression",
            "Expression cannot be empty.",
            SeverityLevel.Error
          )
        else {
          expr.expression.colExpression match {
            case None =>
              // The message names the language that getExprLanguage derives from the expression's
              // format.
              diagnostics += Diagnostic(
                s"properties.$propertyName[$idx].expression.expression",
                s"${expr.expression.expression} is not a valid ${getExprLanguage(expr.expression.format)} expression.",
                SeverityLevel.Error
              )
            case Some(_) =>
          }
        }
    }
    diagnostics
  }

  /**
   * Deserialize properties
   *
   * @param props
   */
  def deserializeProperty(props: String): PropertiesType

  /**
   * Serialize properties
   *
   * @param props
   */
  def serializeProperty(props: PropertiesType): String

  /**
   * Utility method to deserialize entire state
   *
   * @param componentObj
   */
  def deserializeComponent(componentObj: JsObject): Component = {
    // "id" and "component" must be JSON strings, and "metadata", "ports" and "properties" must be
    // present, or as/get throws. Properties reach deserializeProperty as compact JSON text.
    // "group" is never read, so it stays None.
    Component(
      id = (componentObj \ "id").as[JsString].value,
      component = (componentObj \ "component").as[JsString].value,
      metadata = (componentObj \ "metadata").get.as[NodeMetadata],
      ports = (componentObj \ "ports").get.as[NodePorts],
      properties = deserializeProperty(Json.stringify((componentObj \ "properties").get))
    )
  }

  /**
   * Utility method to serialize entire state
   *
   * @param component
   */
  def serializeComponent(component: Component): JsObject = {
    // The properties string is parsed back so it nests as a JSON object rather than a quoted
    // string. Only these five keys are written, so group and any other top-level keys are dropped.
    Json.obj(
      "id"         -> component.id,
      "component"  -> component.component,
      "metadata"   -> Json.toJson(component.metadata),
      "ports"      -> Json.toJson(component.ports),
      "properties" -> Json.parse(serializeProperty(component.properties))
    )
  }

  import scala.collection.mutable.ListBuffer

  /**
   * Kept in registration order; the migrate methods sort by migrationNumber, so registration order
   * does not matter.
   */
  val migrations: ListBuffer[PropertyMigration] = ListBuffer.empty[PropertyMigration]

  def registerPropertyEvolution(newMigrations: PropertyMigration*): Unit =
    // Appends without checking numbers, so two migrations with the same number are both kept and
    // both applied.
    newMigrations.foreach(e => migrations.append(e))

  def migrateUp(
    oldComponentJS:         JsObject,
    currentMigrationNumber: Int
  ): String = {
    // Includes the current number itself: with migrations 1, 2 and 3 and currentMigrationNumber 2,
    // migration 2 runs and then 3.
    val migrationsToBeApplied = migrations
      .filter(x => x.migrationNumber >= currentMigrationNumber)
      .sortBy(_.migrationNumber)

    val newComponentJS = migrationsToBeApplied.foldLeft(oldComponentJS) {
      case (oldComponentJS: JsObject, evolution: PropertyMigration) => {
        evolution match {
          // A JS migration rewrites the whole component JSON. An Obj migration sees only the typed
          // properties, through a deserialize/serialize round trip that keeps only the five keys
          // serializeComponent writes.
          case e: PropertyMigrationJS => e.up(oldComponentJS)
          case e: PropertyMigrationObj => {
            val oldComponent = deserializeComponent(oldComponentJS)
            val newProps     = e.up(oldComponent.properties)
            // up's result is cast back to PropertiesType so it fits the component copy.
            val newComponent = oldComponent.copy(properties = newProps.asInstanceOf[PropertiesType])
            serializeComponent(newComponent)
          }
        }
      }
    }
    newComponentJS.toString()
  }

  def migrateDown(
    newComponentJS:         JsObject,
    targetMigrationNumber: Int
  ): String = {
    // Uses the same >= filter, reversed so the highest number goes first: with 1, 2 and 3 and
    // target 2, 3's down runs and then 2's.
    val migrationsToBeApplied = migrations
      .filter(x => x.migrationNumber >= targetMigrationNumber)
      .sortBy(_.migrationNumber)
      .reverse

    val oldComponentJS = migrationsToBeApplied.foldLeft(newComponentJS) {
      case (newComponentJS: JsObject, evolution: PropertyMigration) => {
        evolution match {
          case e: PropertyMigrationJS => e.down(newComponentJS)
          case e: PropertyMigrationObj => {
            // Same typed round trip as in migrateUp, but it calls down on the properties.
            val newComponent = deserializeComponent(newComponentJS)
            val oldProps     = e.down(newComponent.properties)
            val oldComponent = newComponent.copy(properties = oldProps.asInstanceOf[PropertiesType])
            serializeComponent(oldComponent)
          }
        }
      }
    }
    oldComponentJS.toString()
  }

  /**
   * The highest registered number, or 0 when none are registered: migrations 4 and 2 give 4.
   */
  def latestMigrationNumber: Int = migrations.map(_.migrationNumber).sorted.lastOption.getOrElse(0)

}
