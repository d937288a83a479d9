/*
 * Marks list items as containers rendered with a stack layout template.
 */
package io.prophecy.gems.uiSpec

trait ListItemTemplate extends Container[Element]{
  /**
   * Every implementer reports this stack kind unless it overrides it.
   */
  override def kind: String = "Layouts.Stack"
  def template: StackLayout
}
