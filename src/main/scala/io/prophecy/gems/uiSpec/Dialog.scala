/*
 * Root containers for gem and dataset dialogs, alike apart from kind. addElement prepends a child
 * and Container.json reverses the list, so children render in the order they were added.
 * jsonProperties adds only the title beside "contains".
 */
package io.prophecy.gems.uiSpec

import play.api.libs.json.{JsObject, Json}

/**
 * Root of a gem's dialog.
 */
case class Dialog(title: String, children: List[Element] = Nil) extends Container[Element] {
  def kind: String = "Dialog"

  def addElement(child: Element): Dialog = copy(children = child :: children)

  override protected def jsonProperties(context: PropertyContext): JsObject = Json.obj("title" -> title)
}

/**
 * Root of a dataset's source or target dialog.
 */
case class DatasetDialog(title: String, children: List[Element] = Nil) extends Container[Element] {
  def kind: String = "DatasetDialog"

  def addElement(child: Element): DatasetDialog = copy(children = child :: children)

  override protected def jsonProperties(context: PropertyContext): JsObject = Json.obj("title" -> title)
}
