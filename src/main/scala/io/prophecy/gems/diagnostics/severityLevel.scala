/*
 * Defines five diagnostic severity levels, which Play JSON reads and writes by their object names,
 * such as "Warning".
 */
package io.prophecy.gems.diagnostics

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}

sealed trait SeverityLevel extends EnumEntry

object SeverityLevel extends Enum[SeverityLevel] with PlayJsonEnum[SeverityLevel] {
  case object Error   extends SeverityLevel
  case object Warning extends SeverityLevel
  case object Information extends SeverityLevel
  case object Hint extends SeverityLevel
  case object Log extends SeverityLevel
  /**
   * findValues collects the case objects in declaration order, so Error comes first.
   */
  override def values: scala.collection.immutable.IndexedSeq[SeverityLevel] = findValues
}
