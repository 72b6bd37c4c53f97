/*
 * Checks CollectionUtil's split of two id sets and its boxing of Scala values into Java objects
 * for varargs calls such as String.format.
 */
package com.quadetia.util

import org.junit.Test
import org.junit.Assert._

class CollectionUtilTest {
  @Test def diffSplitsIdsOnlyInEachSet() {
    // The first list holds ids only in the first set, the second ids only in the second: {1,2,3}
    // against {2,4} gives 1, 3 and 4.
    assertEquals((List(1L, 3L), List(4L)), CollectionUtil.diff(Set(1L, 2L, 3L), Set(2L, 4L)))
    assertEquals((Nil, Nil), CollectionUtil.diff(Set(5L), Set(5L)))
    assertEquals((List(5L), Nil), CollectionUtil.diff(Set(5L), Set()))
  }

  @Test def boxesValuesForJavaVarargs() {
    // Unit boxes to null, which format then prints as null.
    val boxed = CollectionUtil.anyArray2ObjectArray(Array[Any](1, 2L, 1.5, true, 'c', "s", ()))
    assertEquals(List[AnyRef](Integer.valueOf(1), java.lang.Long.valueOf(2L), java.lang.Double.valueOf(1.5),
      java.lang.Boolean.TRUE, Character.valueOf('c'), "s", null), boxed.toList)
    assertEquals("n=1 null", String.format("n=%d %s", boxed(0), CollectionUtil.any2Object(null)))
  }
}
