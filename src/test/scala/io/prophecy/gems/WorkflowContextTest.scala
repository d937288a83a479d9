/*
 * Reads a ComponentWorkflowContext from JSON that holds one config field of each kind plus a rule.
 * It then checks the typed values, the secrets, the optional flag and the JSON written back. A
 * second test checks which parts of the context may be left out.
 */
package io.prophecy.gems

import io.prophecy.gems.config._
import io.prophecy.gems.functions.FunctionsContext
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json.{JsArray, JsObject, Json}

class WorkflowContextTest {

  @Test def contextReadsEveryConfigKindAndRules(): Unit = {
    val json = Json.parse(
      """{"configContext":{"config":{"type":"record","fields":[
        |  {"name":"count","kind":{"type":"int","value":3.7}},
        |  {"name":"big","kind":{"type":"long","value":3000000000}},
        |  {"name":"small","kind":{"type":"short","value":70000}},
        |  {"name":"ratio","kind":{"type":"double","value":0.5}},
        |  {"name":"weight","kind":{"type":"float","value":1.5}},
        |  {"name":"name","kind":{"type":"string","value":"x"}},
        |  {"name":"filter","kind":{"type":"spark_expression","value":"a > 1"}},
        |  {"name":"on","kind":{"type":"boolean","value":true},"optional":true},
        |  {"name":"token","kind":{"type":"databricks_secret","value":"scope.key.rest"}},
        |  {"name":"login","kind":{"type":"secret","fields":[{"name":"user","kind":{"type":"string","value":"u"}}]}},
        |  {"name":"ids","kind":{"type":"array","elementType":{"type":"int","value":0},"value":[1,2]}},
        |  {"name":"db","kind":{"type":"record","fields":[{"name":"port","kind":{"type":"int","value":5432}}]}}
        |]}},
        |"functionsContext":{"rules":[{"name":"r","inputs":[],"outputs":[],"expression":{"format":"sql","expression":"1"}}]}}""".stripMargin
    )
    val context = json.as[ComponentWorkflowContext]
    val config  = context.configContext.config
    // Maps each field name to its config kind so values can be looked up by name.
    val kinds   = config.getConfigFieldNamesWithType.toMap

    assertEquals(List("r"), context.functionsContext.rules.map(_.name))
    assertEquals(Configuration(), context.configContext.defaultConfig)
    // getValue converts to the declared type: 3.7 read as an int becomes 3, and 70000 read as a
    // short wraps to 4464 (70000 − 65536). The first eight fields come back in their declared
    // order.
    assertEquals(List(3, 3000000000L, 4464.toShort, 0.5, 1.5f, "x", "a > 1", true), config.getConfigFieldNames.take(8).map(kinds(_).getValue))
    // Only the first two dot-separated parts become scope and key; "rest" is in neither.
    assertEquals(("scope", "key"), kinds("token") match { case s: DBSecretConfig => (s.getScope, s.getKey) })
    assertTrue(config.record.fields.find(_.name == "on").get.optional)
    // toJson keeps the number as given (3.7, not 3) and writes the secret, array and record kinds
    // as plain nested JSON values.
    assertEquals(
      Json.obj("count" -> 3.7, "login" -> Json.obj("user" -> "u"), "ids" -> Json.arr(1, 2), "db" -> Json.obj("port" -> 5432)),
      JsObject(config.toJson.fields.filter(f => Set("count", "login", "ids", "db")(f._1)))
    )
    // toJsonString gives the same JSON in string form, and the whole configuration reads back
    // equal.
    assertEquals(config.toJson, Json.parse(config.toJsonString))
    assertEquals(config, Json.toJson(config).as[Configuration])
  }

  @Test def contextWithoutFunctionsReadsAsEmpty(): Unit = {
    // configContext must be present, even if empty. A missing functionsContext reads as an empty
    // one and is written back as an empty rules array.
    val context = Json.parse("""{"configContext":{}}""").as[ComponentWorkflowContext]
    assertEquals(ComponentWorkflowContext.empty, context)
    assertEquals(FunctionsContext.empty(), context.functionsContext)
    assertTrue(Json.parse("{}").validate[ComponentWorkflowContext].isError)
    assertEquals(JsArray(), (Json.toJson(context) \ "functionsContext" \ "rules").get)
  }
}
