/*
 * Checks Serializer's JSON for bean properties, as text and written to a stream, and that fromJson
 * rebuilds the same field values from those bytes.
 */
package com.quadetia.util

import java.io.{ByteArrayInputStream, ByteArrayOutputStream}
import scala.beans.BeanProperty
import org.junit.Test
import org.junit.Assert._
import Serializer._

class TestBean {
  @BeanProperty var count: Int = 0
  @BeanProperty var name: String = _
}

class SerializerTest {
  @Test def writesBeansAsJsonAndReadsThemBack() {
    val bean = new TestBean
    bean.count = 3
    bean.name = "x"
    assertEquals("{\"count\":3,\"name\":\"x\"}", bean.toJson)
    val out = new ByteArrayOutputStream
    bean.toJson(out)
    assertEquals(bean.toJson, out.toString("UTF-8"))
    val copy = Serializer.fromJson[TestBean](new ByteArrayInputStream(out.toByteArray))
    assertEquals((3, "x"), (copy.count, copy.name))
  }
}
