/*
 * Bundles a configuration context and a functions context into a WorkflowContext, and gives the
 * companion an empty instance and a Play JSON format so the pair can be read from and written to
 * JSON objects.
 */
package io.prophecy.gems

import io.prophecy.gems.config.ConfigurationContext
import io.prophecy.gems.functions.FunctionsContext
import play.api.libs.json.{Json, OFormat}

case class ComponentWorkflowContext(configContext: ConfigurationContext,
                                    functionsContext: FunctionsContext = FunctionsContext.empty())
    extends WorkflowContext

object ComponentWorkflowContext {
  /**
   * Builds the instance from a fresh ConfigurationContext and leaves the functions context at its
   * default, FunctionsContext.empty().
   */
  def empty: ComponentWorkflowContext = new ComponentWorkflowContext(new ConfigurationContext())

  // Missing "functionsContext" falls back to the constructor default.
  implicit val componentWorkflowContextFormat: OFormat[ComponentWorkflowContext] =
    Json.using[Json.WithDefaultValues].format[ComponentWorkflowContext]
}
