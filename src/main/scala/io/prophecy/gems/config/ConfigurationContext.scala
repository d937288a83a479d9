package io.prophecy.gems.config

import io.prophecy.gems.WorkflowContextElement
import play.api.libs.json.{Json, OFormat}

/**
 * Both fields have defaults, so ConfigurationContext() equals the value read from JSON lacking
 * both fields.
 */
case class ConfigurationContext(
  config:        Configuration = Configuration(),
  defaultConfig: Configuration = Configuration()
) extends WorkflowContextElement

object ConfigurationContext {
  // Missing fields fall back to the constructor defaults when reading.
  implicit lazy val configurationContextFormat: OFormat[ConfigurationContext] =
    Json.using[Json.WithDefaultValues].format[ConfigurationContext]
}
