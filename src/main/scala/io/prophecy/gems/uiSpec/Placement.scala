/*
 * Enumerates the hint placements top, bottom, left and right; Hint writes the chosen one by its
 * entryName.
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

sealed trait Placement extends EnumEntry

object Placement extends Enum[Placement] {

  override def values: scala.collection.immutable.IndexedSeq[Placement] = findValues

  case object top extends Placement

  case object bottom extends Placement

  case object left extends Placement

  case object right extends Placement
}
