/*
 * A sealed enumeratum enum with exactly three entries: group, expression and conditional.
 */
package io.prophecy.gems.uiSpec

import enumeratum._

import scala.collection.immutable

sealed trait GroupBuilderType extends EnumEntry

object GroupBuilderType extends Enum[GroupBuilderType] {

  /**
   * findValues gathers the case objects in declaration order; each entryName equals its object
   * name, such as "group".
   */
  override def values: immutable.IndexedSeq[GroupBuilderType] = findValues

  case object group extends GroupBuilderType
  case object expression extends GroupBuilderType
  case object conditional extends GroupBuilderType

}
