package io.prophecy.gems

import io.prophecy.gems.diagnostics.Positions.{DRange, rangeFormat}
import enumeratum._
import julienrf.json.derived
import play.api.libs.json._

package object diagnostics {
  import io.prophecy.gems.diagnostics.SeverityLevel._

  sealed trait DiagnosticFix
  object DiagnosticFix {
    /**
     * Subtype fields are written at the top level beside a "fixType" key that names the subtype,
     * so renaming a fix class changes the JSON it reads and writes.
     */
    implicit val format: Format[DiagnosticFix] = derived.flat.oformat((__ \ "fixType").format[String])
  }

  case class CopilotDiagnosticFix(copilotFixType: String) extends DiagnosticFix

  object CopilotDiagnosticFix {
    implicit val format: Format[CopilotDiagnosticFix] = Json.format[CopilotDiagnosticFix]
    lazy val copilotExpressionFix: CopilotDiagnosticFix = new CopilotDiagnosticFix("expression")
  }

  case class ValueDiagnosticFix(fixedValue: JsValue) extends DiagnosticFix

  object ValueDiagnosticFix {
    implicit val format: Format[ValueDiagnosticFix] = Json.format[ValueDiagnosticFix]
  }

  sealed trait DiagnosticType extends EnumEntry

  object DiagnosticType extends Enum[DiagnosticType] with PlayJsonEnum[DiagnosticType] {

    override def values: scala.collection.immutable.IndexedSeq[DiagnosticType] = findValues

    /**
     * Entry names are the JSON strings. This object also shadows Scala's String inside
     * DiagnosticType.
     */
    case object String extends DiagnosticType
    case object Markdown extends DiagnosticType

  }

  case class Diagnostic(
    path:           String,
    message:        String,
    severity:       SeverityLevel,
    range:          DRange = DRange.Zero,
    source:         Option[String] = None,
    diagnosticFix:  Option[DiagnosticFix] = None,
    diagnosticType: Option[DiagnosticType] = None
  ) {

    /**
     * One space is always inserted, so an empty message gets a leading space.
     */
    def appendMessage(msg: String) = copy(message = s"$message $msg")

    /**
      * Update path after being field of some parent
      * @param path new path
      */
    def updatePath(path: String) = copy(path = path)

    /**
      * Append trailing path after being field of some parent
      * - e.g. A has error in field a. So path is "a"
      * A is included in B as b. Now we want to append to path b
      * So updated path will be "b.a"
      * @param trailingPath additional path to be appended
      */
    def appendPath(trailingPath: String) = copy(path = path + "." + trailingPath)

    def setDiagnosticFix(diagnosticFix: DiagnosticFix) = copy(diagnosticFix = Some(diagnosticFix))

  }
  object Diagnostic {
    implicit val diagnosticFormat: Format[Diagnostic] = Json.format[Diagnostic]
  }
  type Diagnostics = List[Diagnostic]

  /**
   * Left carries the diagnostics and Right carries the produced value.
   */
  type DiagnosticsOr[T] = Either[Diagnostics, T]
}
