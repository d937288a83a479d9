/*
 * Defines three visual builder kinds as case objects; enumeratum looks them up by their lowercase
 * object names.
 */
package io.prophecy.gems.uiSpec

import enumeratum._

import scala.collection.immutable.IndexedSeq

sealed trait VisualBuilderType extends EnumEntry

object VisualBuilderType extends Enum[VisualBuilderType] {
  case object all extends VisualBuilderType
  case object column extends VisualBuilderType
  case object value extends VisualBuilderType

  /**
   * The enumeratum findValues macro gathers the case objects above in declaration order.
   */
  override def values: IndexedSeq[VisualBuilderType] = findValues
}
