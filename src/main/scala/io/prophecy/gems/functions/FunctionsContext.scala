/*
 * Holds a workflow's rule list; the format uses default values, so JSON without "rules" reads as
 * no rules.
 */
package io.prophecy.gems.functions

import play.api.libs.json.{Json, OFormat}

/**
 * The workflow's business rules.
 */
case class FunctionsContext(rules: List[Rule] = Nil)

object FunctionsContext {
  def empty(): FunctionsContext = FunctionsContext()

  implicit lazy val functionsContextFormat: OFormat[FunctionsContext] =
    Json.using[Json.WithDefaultValues].format[FunctionsContext]
}
