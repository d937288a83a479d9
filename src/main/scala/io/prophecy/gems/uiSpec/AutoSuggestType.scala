/*
 * Closed enumeratum enumeration with two auto-suggest kinds, update and placeholder.
 */
package io.prophecy.gems.uiSpec

import enumeratum._

import scala.collection.immutable

sealed trait AutoSuggestType extends EnumEntry

object AutoSuggestType extends Enum[AutoSuggestType] {

  /**
   * findValues gathers the case objects below, in declaration order.
   */
  override def values: immutable.IndexedSeq[AutoSuggestType] = findValues

  case object update extends AutoSuggestType

  case object placeholder extends AutoSuggestType
}
