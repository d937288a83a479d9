/*
 * Enumerates the icon sizes s, m and l; Hint writes the chosen entry's name into its JSON.
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

sealed trait IconSize extends EnumEntry

object IconSize extends Enum[IconSize] {

  override def values: scala.collection.immutable.IndexedSeq[IconSize] = findValues

  case object s extends IconSize

  case object m extends IconSize

  case object l extends IconSize
}
