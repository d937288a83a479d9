/*
 * Enumerates the button shapes; enumeratum's findValues gathers the case objects, and each
 * entryName equals its object's name.
 */
package io.prophecy.gems.uiSpec

import enumeratum.{Enum, EnumEntry}

sealed trait ButtonShape extends EnumEntry

object ButtonShape extends Enum[ButtonShape] {

  override def values: scala.collection.immutable.IndexedSeq[ButtonShape] = findValues

  case object default extends ButtonShape

  case object circle extends ButtonShape
}
