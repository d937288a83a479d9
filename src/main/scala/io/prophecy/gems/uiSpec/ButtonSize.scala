/*
 * Enumerates the button sizes s, m and l; values comes from findValues, and entryName is each
 * object's name.
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

sealed trait ButtonSize extends EnumEntry

object ButtonSize extends Enum[ButtonSize] {

  override def values: scala.collection.immutable.IndexedSeq[ButtonSize] = findValues

  case object s extends ButtonSize

  case object m extends ButtonSize

  case object l extends ButtonSize
}
