/*
 * Checks NumberUtil's random ranges, byte copying, and short and int conversions in both byte
 * orders, with and without offsets.
 */
package com.quadetia.util

import org.junit.Test
import org.junit.Assert._
import NumberUtil._

class NumberUtilTest {
  @Test def randStaysInRange() {
    // The upper bound is excluded, so 5 to 7 are drawn; 200 draws hit all three with near
    // certainty.
    val values = (1 to 200).map(_ => rand(5, 8)).toSet
    assertEquals(Set(5, 6, 7), values)
    assertTrue((1 to 50).forall(_ => rand(3) < 3))
  }

  @Test def movesBytesToTheEndOfTheSource() {
    val dst = new Array[Byte](5)
    // Copies from source index 1 to its end into dst from index 2: 2, 3 and 4 land at indexes 2 to
    // 4.
    moveBytes(Array[Byte](1, 2, 3, 4), 1, dst, 2)
    assertArrayEquals(Array[Byte](0, 0, 2, 3, 4), dst)
  }

  @Test def convertsShortsBothEndians() {
    assertArrayEquals(Array[Byte](0x12, 0x34), short2Bytes(0x1234))
    assertArrayEquals(Array[Byte](0x34, 0x12), short2Bytes(0x1234, LITTLE_ENDIAN))
    assertEquals(0x1234.toShort, bytes2Short(Array[Byte](0x12, 0x34)))
    // Two's complement: -2 written little-endian reads back as -2.
    assertEquals(-2.toShort, bytes2Short(short2Bytes(-2, LITTLE_ENDIAN), LITTLE_ENDIAN))
    assertEquals(0x3456.toShort, bytes2Short(Array[Byte](0x12, 0x34, 0x56), BIG_ENDIAN, 1))
  }

  @Test def convertsIntsBothEndiansAtOffset() {
    assertArrayEquals(Array[Byte](1, 2, 3, 4), int2Bytes(0x01020304, BIG_ENDIAN))
    assertArrayEquals(Array[Byte](4, 3, 2, 1), int2Bytes(0x01020304, LITTLE_ENDIAN))
    val buffer = new Array[Byte](6)
    int2Bytes(buffer, -2, LITTLE_ENDIAN, 2)
    // -2 little-endian is FE FF FF FF, written from offset 2; the bytes before it stay zero.
    assertArrayEquals(Array[Byte](0, 0, -2, -1, -1, -1), buffer)
    assertEquals(-2, bytes2Int(buffer, LITTLE_ENDIAN, 2))
    // With the high bit set the result stays negative.
    assertEquals(0xff00ff00, bytes2Int(int2Bytes(0xff00ff00, BIG_ENDIAN), BIG_ENDIAN, 0))
  }
}
