/*
 * Defines the closed set of join icon choices, which are read and written by their object names in
 * JSON and in Play request bindings.
 */
package io.prophecy.gems.uiSpec

import enumeratum._

import scala.collection.immutable

sealed trait JoinIconEnum extends EnumEntry

object JoinIconEnum extends Enum[JoinIconEnum] with PlayEnum[JoinIconEnum] with PlayJsonEnum[JoinIconEnum] {

  /**
   * findValues collects the case objects below in declaration order, so reordering them changes
   * the order of values, and a name not listed here fails to parse.
   */
  override val values: immutable.IndexedSeq[JoinIconEnum] = findValues

  case object InnerJoin extends JoinIconEnum

  case object LeftOuterJoin extends JoinIconEnum

  case object RightOuterJoin extends JoinIconEnum

  case object FullOuter extends JoinIconEnum

  case object CrossJoin extends JoinIconEnum

  case object Default extends JoinIconEnum

  case object NaturalInnerJoin extends JoinIconEnum

  case object NaturalLeftOuterJoin extends JoinIconEnum

  case object NaturalRightOuterJoin extends JoinIconEnum

  case object NaturalFullOuter extends JoinIconEnum
}
