/*
 * Closed enumeratum set of three select-box sizes.
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

sealed trait SelectBoxSize extends EnumEntry
object SelectBoxSize extends Enum[SelectBoxSize] {

  /**
   * findValues collects the case objects in declaration order: l, m, s.
   */
  override def values: scala.collection.immutable.IndexedSeq[SelectBoxSize] = findValues

  case object l extends SelectBoxSize

  case object m extends SelectBoxSize

  case object s extends SelectBoxSize

}
