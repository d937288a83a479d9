/*
 * Tests property migrations on a gem and a dataset. The test migrations record their direction and
 * number in a shared log, so each assertion checks which ones ran and in what order. JS migrations
 * pass the JSON through unchanged, while object migrations apply a given change to the typed
 * properties. Migrations are registered out of order and still run sorted by number.
 */
package io.prophecy.gems

import io.prophecy.gems.TestSpecs._
import io.prophecy.gems.dataTypes.SColumnExpression
import io.prophecy.gems.migration.{PropertyMigrationJS, PropertyMigrationObj}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._

import scala.collection.mutable.ListBuffer

class MigrationTest {
  /**
   * JUnit creates a new instance for each test, so the log starts empty each time; it is cleared
   * by hand only between up and down.
   */
  private val log = ListBuffer.empty[String]

  private def js(number: Int) = new PropertyMigrationJS {
    val migrationNumber: Int = number
    def up(oldComponent: JsObject): JsObject   = { log += s"up$number"; oldComponent }
    def down(newComponent: JsObject): JsObject = { log += s"down$number"; newComponent }
  }

  private def obj(number: Int)(upChange: Any => Any, downChange: Any => Any) = new PropertyMigrationObj {
    val migrationNumber: Int = number
    def up(oldProperties: Any): Any   = { log += s"up$number"; upChange(oldProperties) }
    def down(newProperties: Any): Any = { log += s"down$number"; downChange(newProperties) }
  }

  @Test def gemMigratesFromTheMiddleNumber(): Unit = {
    val gem = new ColumnsGem
    // With nothing registered, the latest migration number is 0.
    assertEquals(0, gem.latestMigrationNumber)
    val addColumn = obj(2)(
      { case p: ColumnsProperties => p.copy(columns = p.columns :+ SColumnExpression("added", "1")) },
      { case p: ColumnsProperties => p.copy(columns = p.columns.filterNot(_.target == "added")) }
    )
    gem.registerPropertyEvolution(js(3), obj(1)(identity, identity))
    gem.registerPropertyEvolution(addColumn)
    assertEquals(3, gem.latestMigrationNumber)

    // Starting at 2 skips migration 1 and runs 2 then 3, and migration 2 appends the "added" row.
    val up = Json.parse(gem.migrateUp(component("Columns", Json.obj("columns" -> Json.arr())), 2)).as[JsObject]
    assertEquals(List("up2", "up3"), log.toList)
    assertEquals(List("added"), (up \ "properties" \ "columns").as[List[SColumnExpression]].map(_.target))

    log.clear()
    // Going down to 2 runs 3 before 2, and migration 2 removes the added row again.
    val down = Json.parse(gem.migrateDown(up, 2))
    assertEquals(List("down3", "down2"), log.toList)
    assertEquals(Json.arr(), (down \ "properties" \ "columns").get)
  }

  @Test def datasetMigratesFromTheMiddleNumber(): Unit = {
    val dataset = new FileDataset
    assertEquals(0, dataset.latestMigrationNumber)
    def version(number: Int) = obj(number)(
      { case p: FileProperties => p.copy(path = s"${p.path}/v$number") },
      { case p: FileProperties => p.copy(path = p.path.stripSuffix(s"/v$number")) }
    )
    dataset.registerPropertyEvolution(version(3), js(1), version(2))
    assertEquals(3, dataset.latestMigrationNumber)

    // Starting at 2, "data" becomes "data/v2", then "data/v2/v3".
    val up = Json.parse(dataset.migrateUp(component("File", Json.obj("path" -> "data")), 2)).as[JsObject]
    assertEquals(List("up2", "up3"), log.toList)
    assertEquals("data/v2/v3", (up \ "properties" \ "path").as[String])

    log.clear()
    // Going down to 1 includes migration 1, and stripping the suffixes in reverse order restores
    // "data".
    val down = Json.parse(dataset.migrateDown(up, 1))
    assertEquals(List("down3", "down2", "down1"), log.toList)
    assertEquals("data", (down \ "properties" \ "path").as[String])
  }
}
