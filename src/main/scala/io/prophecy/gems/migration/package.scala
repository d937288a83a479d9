package io.prophecy.gems

import play.api.libs.json.JsObject

/**
 * Evolutions of a gem's or a dataset's stored properties. Gem authors implement them and register
 * them on their spec, which runs them in order of migrationNumber.
 */
package object migration {

  sealed trait PropertyMigration {
    def migrationNumber: Int
  }

  /**
   * Works on the whole component JSON.
   */
  trait PropertyMigrationJS extends PropertyMigration {
    def up(oldComponent: JsObject): JsObject
    def down(newComponent: JsObject): JsObject
  }

  /**
   * Works on the component's properties: a ComponentProperties for a gem, a DatasetProperties for a
   * dataset. The spec casts the result back to its own properties type.
   */
  trait PropertyMigrationObj extends PropertyMigration {
    def up(oldProperties: Any): Any
    def down(newProperties: Any): Any
  }
}
