package io.prophecy.gems.uiSpec

/**
 * Where bound properties are looked up when a dialog is rendered: a root object and the field of
 * it that holds the properties.
 */
case class PropertyContext(contextName: String, prefix: String)

object PropertyContext {

  /**
   * The context with which the host renders a gem's or a dataset's dialog.
   */
  val component: PropertyContext = PropertyContext("component", "properties")
}
