/*
 * Turns expression problems in a gem's properties into error diagnostics, each keyed by the
 * property path it belongs to. validateExp lifts the messages already attached to a column or
 * expression. validateExpTable and validateSColumn call it first. Only when it reports nothing do
 * they go on to emptiness checks and, if a ColumnsUsage is given, a column check through
 * usedSColumnsNew. Later stages run only when earlier ones found nothing.
 */
package io.prophecy.gems.componentSpec

import io.prophecy.gems.ComponentTrait
import io.prophecy.gems.dataTypes.{SColumn, SColumnExpression, SColumnType}
import io.prophecy.gems.diagnostics.{Diagnostic, SeverityLevel}

import scala.collection.mutable.ListBuffer

trait InstructionValidationUtils extends ColumnUsageUtils {
  /**
   * Reads only the attached diagnosticMessages; None yields an empty list. Messages of an
   * SColumnExpression point one level deeper, at expression.expression.
   */
  def validateExp(col: SColumnType, propertiesName: String) =
    col match {
      case scolumn: SColumn =>
        scolumn.diagnosticMessages
          .getOrElse(Nil)
          .map(
            Diagnostic(
              s"properties.${propertiesName}.expression",
              _,
              SeverityLevel.Error
            )
          )
      case expr: SColumnExpression =>
        expr.expression.diagnosticMessages
          .getOrElse(Nil)
          .map(
            Diagnostic(
              s"properties.${propertiesName}.expression.expression",
              _,
              SeverityLevel.Error
            )
          )

    }

  def validateExpTable(
    expressions:           List[SColumnExpression],
    propertyName:          String,
    component:             ComponentTrait[_],
    testColumnPresence:    Option[ColumnsUsage] = None
  ): ListBuffer[Diagnostic] = {
    val diagnostics = ListBuffer[Diagnostic]()
    expressions.zipWithIndex.foreach({
      case (expr, idx) =>
        // The row index becomes part of the path: propertyName "exprs" and idx 2 give paths such
        // as "properties.exprs[2].target".
        validateExp(expr, s"${propertyName}[${idx}]") match {
          case Nil =>
            // Target is checked before the expression, so a row where both are blank reports only
            // the target.
            if (expr.target.trim.isEmpty) {
              diagnostics += Diagnostic(
                s"properties.${propertyName}[${idx}].target",
                "Target cannot be empty.",
                SeverityLevel.Error
              )
            } else if (expr.expression.expression.trim.isEmpty) {
              diagnostics += Diagnostic(
                s"properties.${propertyName}[${idx}].expression.expression",
                "Expression cannot be empty.",
                SeverityLevel.Error
              )
            } else {
              testColumnPresence match {
                case Some(cu) =>
                  // The column check runs only for non-blank rows, with this single expression
                  // wrapped in a list.
                  val usedColumnNames = usedSColumnsNew(List(expr), component, cu)
                  usedColumnNames
                    .collect {
                      // Each Left is moved to this row's expression path but keeps its own message
                      // and severity.
                      case Left(d) =>
                        diagnostics += Diagnostic(
                          s"properties.${propertyName}[${idx}].expression.expression",
                          d.message,
                          d.severity
                        )
                      case Right(_) =>
                    }
                case None =>
              }
            }
          // Attached messages win: when any are present, the emptiness and column checks are
          // skipped for this row.
          case d =>
            diagnostics ++= d
        }
    })
    diagnostics
  }

  /**
   * Runs the same staged checks as a table row on one column, minus the target check; all errors
   * land on properties.<fieldID>.expression.
   */
  def validateSColumn(
    scolumn:            SColumn,
    fieldID:            String,
    component:          ComponentTrait[_],
    testColumnPresence: Option[ColumnsUsage] = None
  ): ListBuffer[Diagnostic] = {
    val diagnostics = ListBuffer[Diagnostic]()
    // validateExp adds the "properties." prefix itself
    validateExp(scolumn, fieldID) match {
      case Nil =>
        if (scolumn.expression.trim.isEmpty) {
          diagnostics += Diagnostic(
            s"properties.${fieldID}.expression",
            "Expression cannot be empty.",
            SeverityLevel.Error
          )
        } else {
          testColumnPresence match {
            case Some(cu) =>
              val usedColumnNames = usedSColumnsNew(List(scolumn), component, cu)
              usedColumnNames
                .collect {
                  case Left(d) =>
                    diagnostics += Diagnostic(
                      s"properties.${fieldID}.expression",
                      d.message,
                      d.severity
                    )
                  case Right(_) =>
                }
            case None =>
          }
        }
      case d =>
        diagnostics ++= d
    }
    diagnostics
  }

}
