/*
 * Defines line and character positions and ranges with Play JSON formats, and converts scalameta
 * source positions into those ranges.
 */
package io.prophecy.gems.diagnostics

import play.api.libs.json._

object Positions {

  case class Position(line: Long, character: Long)

  case class DRange(start: Position, end: Position)

  object DRange {
    val Zero =
      DRange(start = Position(line = 0, character = 0), end = Position(line = 0, character = 0))
  }

  implicit val positionFormat: Format[Position] = Json.format[Position]
  implicit val rangeFormat: Format[DRange] = Json.format[DRange]

  implicit class PositionHelpers(position: scala.meta.inputs.Position) {

    def toRange: DRange = {
      // Lines and columns are copied unchanged, with no offset, so numbering follows scalameta's.
      DRange(Position(position.startLine.toLong, position.startColumn.toLong),
             Position(position.endLine.toLong,   position.endColumn.toLong))
    }
  }

}
