/*
 * Checks that IOUtil.readFully keeps reading until the buffer is full or the stream ends, using a
 * stream that yields one byte per read.
 */
package com.quadetia.util

import java.io.{ByteArrayInputStream, InputStream}
import org.junit.Test
import org.junit.Assert._

class IOUtilTest {
  /** Returns at most one byte a read */
  private def trickle(bytes: Array[Byte]): InputStream = new ByteArrayInputStream(bytes) {
    // Capping each bulk read at one byte means a single read can never fill the buffer.
    override def read(b: Array[Byte], off: Int, len: Int) = super.read(b, off, math.min(len, 1))
  }

  @Test def fillsTheBufferFromShortReads() {
    val buffer = new Array[Byte](4)
    IOUtil.readFully(trickle(Array[Byte](1, 2, 3, 4, 5)), buffer)
    assertArrayEquals(Array[Byte](1, 2, 3, 4), buffer)
  }

  @Test def stopsAtTheEndOfAShortStream() {
    val buffer = new Array[Byte](4)
    IOUtil.readFully(trickle(Array[Byte](7, 8)), buffer)
    // Two bytes then end of stream: the rest of the buffer keeps its zeros and nothing is thrown.
    assertArrayEquals(Array[Byte](7, 8, 0, 0), buffer)
  }
}
