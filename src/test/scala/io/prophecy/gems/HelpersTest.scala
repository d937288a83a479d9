/*
 * Tests the string and number helpers, and the AddMethodToClass annotation, which gives Annotated
 * a myNewMethod that prints a fixed line.
 */
package io.prophecy.gems

import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

@AddMethodToClass
class Annotated

class HelpersTest {

  @Test def namesAndNumbersAreCleanedUp(): Unit = {
    assertEquals(List("_1col", "_", "a", "col_1"), List("1 col", "$", "a", "col_1").map(sanitizedSqlAlias))
    assertEquals(List("a.`1b`", "a", "`my col`.x"), List("a.1b", "a.", "my col.x").map(sanitizedColumn))
    assertEquals("my col.x", getColumnNameWithoutBackticks("`my col`.x"))
    assertEquals("a`b", strip("`a`b`", "`"))
    assertEquals(List("spark-sql", "spark-scala", "pyspark"), List("sql", "scala", "python").map(getExprLanguage))
    // getIntOption trims the input and accepts a sign, while a lone "-" and "1a" give None.
    assertEquals(List(Some(7), Some(-12), None, None), List("+7", " -12 ", "-", "1a").map(getIntOption))
    assertEquals(Some(3000000000L), getLongOption("3000000000"))
    // As asserted here, isLong holds for 3000000000, which lies beyond the Int range, but not for
    // 3.
    assertEquals((true, false), (isLong("3000000000"), isLong("3")))
  }

  @Test def annotationAddsAMethod(): Unit = {
    val out = new java.io.ByteArrayOutputStream()
    Console.withOut(out)(new Annotated().myNewMethod())
    assertEquals("New method added by smacro annotation", out.toString.trim)
  }
}
