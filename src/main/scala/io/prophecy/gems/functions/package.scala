/*
 * Describes rules that can be stored as JSON and checks them against a schema. A Rule pairs a name
 * with typed input fields, output names and an SColumn expression. matchesExpression tests whether
 * an expression's text calls the rule by name. validateInputs checks each declared input against
 * an input port schema and returns warnings keyed by input name.
 */
package io.prophecy.gems

import io.prophecy.gems.componentSpec.ColumnUsageUtils
import io.prophecy.gems.dataTypes.SColumn
import io.prophecy.gems.diagnostics.{Diagnostic, SeverityLevel}
import org.apache.spark.sql.types.{StructField, StructType}
import play.api.libs.json._

import scala.collection.mutable

package object functions {
  object RuleOutput {
    implicit lazy val ruleOutputFormat: Format[RuleOutput] =
      Json.format[RuleOutput]
  }
  case class RuleOutput(name: String)

  object Rule {
    implicit lazy val ruleFormat: Format[Rule] = Json.format[Rule]
  }
  case class Rule(name:       String,
                  inputs:     List[StructField],
                  outputs:    List[RuleOutput],
                  expression: SColumn
                 ) extends ColumnUsageUtils {

    /**
     * Compares the text before the first "(" with the name, case-sensitively: "  myRule(a, b)" is
     * trimmed to "myRule(a, b)", gives the prefix "myRule" and matches the name "myRule". Text
     * with no parenthesis, such as "myRule", never matches.
     */
    def matchesExpression(expression: String): Boolean = {
      val trimmedExpr = expression.trim
      val firstIdx = trimmedExpr.indexOf("(")
      if(firstIdx < 0)
        false
      else
        trimmedExpr.substring(0, firstIdx).equals(name)
    }

    /**
     * Each input name maps to an empty list when it passes and to one warning otherwise. Inputs
     * that share a name collapse into one entry, and the last one checked wins.
     */
    def validateInputs(inputPortSchema: StructType, targetColumns: Option[List[String]] = None): Map[String, List[Diagnostic]] = {
      val diagnosticsByInput = mutable.Map[String, List[Diagnostic]]()
      inputs.foreach{ ruleInput =>
        val columnInParts = parseColumnName(ruleInput.name)
        if(columnInParts.nonEmpty) {
          val columnName = columnInParts.head
          // Only the first parsed part of the name is looked up, ignoring case, and the first
          // matching field is used.
          val matchingInputColumnOpt = inputPortSchema.fields.find(_.name.equalsIgnoreCase(columnName))
          matchingInputColumnOpt match {
            case Some(matchingInputColumn) =>
              val datatypeDiffs = getSparkDataTypeDiff(matchingInputColumn.dataType, ruleInput.dataType, ignoreNullable = true, ignoreMetadata = true)
              if (datatypeDiffs.isEmpty) {
                diagnosticsByInput += (ruleInput.name -> Nil)
              } else {
                val errorMsg = datatypeDiffs.map { case (path, inputCol, param) =>
                  s"schema diff path: $path Input Column Value: $inputCol Input param value: $param"
                }.mkString(", ")
                diagnosticsByInput += (ruleInput.name -> List(Diagnostic("", s"Rule: ${name} Input: ${ruleInput.name}. Schema mismatch between input param and input port column. Diffs: ( ${errorMsg} )", SeverityLevel.Warning)))
              }
            case None =>
              targetColumns match {
                case Some(columns) =>
                  // Unlike the schema lookup, this check uses the full input name and is
                  // case-sensitive.
                  if(columns.contains(ruleInput.name)) {
                    diagnosticsByInput += (ruleInput.name -> Nil)
                  } else {
                    diagnosticsByInput += (ruleInput.name -> List(Diagnostic("", s"Column: ${ruleInput.name} neither found in input port schema nor in expressions.", SeverityLevel.Warning)))
                  }
                case None =>
                  diagnosticsByInput += (ruleInput.name -> List(Diagnostic("", s"Column: ${ruleInput.name} not found in input port schema.", SeverityLevel.Warning)))
              }
          }
        } else {
          // An input whose name parses to no parts is accepted without checks.
          diagnosticsByInput += (ruleInput.name -> Nil)
        }
      }
      diagnosticsByInput.toMap
    }

  }

}
