package io.prophecy.gems

import play.api.libs.json._

object utils {

  /**
   * Every place where the two values differ, as (path, value in a, value in b). Objects are
   * compared by key and arrays by index; what stands on one side only is paired with JsNull. Paths
   * read like "fields[0].type", and "" is the root.
   */
  def getJsonDiffs(a: JsValue, b: JsValue): List[(String, JsValue, JsValue)] = getJsonDiffs("", a, b)

  private def getJsonDiffs(path: String, a: JsValue, b: JsValue): List[(String, JsValue, JsValue)] =
    (a, b) match {
      case (objA: JsObject, objB: JsObject) =>
        (objA.keys.toList ++ objB.keys.toList).distinct.flatMap { key =>
          val keyPath = if (path.isEmpty) key else s"$path.$key"
          getJsonDiffs(keyPath, objA.value.getOrElse(key, JsNull), objB.value.getOrElse(key, JsNull))
        }
      case (JsArray(arrA), JsArray(arrB)) =>
        (0 until math.max(arrA.size, arrB.size)).toList.flatMap { idx =>
          getJsonDiffs(s"$path[$idx]", arrA.lift(idx).getOrElse(JsNull), arrB.lift(idx).getOrElse(JsNull))
        }
      case _ if a == b => Nil
      case _           => List((path, a, b))
    }
}
