/*
 * Enumerates the button variants primary, secondary and secondaryGrey; findValues gathers them,
 * and each serializes by its case-object name.
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

sealed trait ButtonVariant extends EnumEntry

object ButtonVariant extends Enum[ButtonVariant] {

  override def values: scala.collection.immutable.IndexedSeq[ButtonVariant] = findValues

  case object primary extends ButtonVariant

  case object secondary extends ButtonVariant

  case object secondaryGrey extends ButtonVariant
}
