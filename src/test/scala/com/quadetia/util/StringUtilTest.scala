/*
 * Checks StringUtil's name distilling for matching, hashing, HMAC, Base64, UUIDs and formatted
 * printing.
 */
package com.quadetia.util

import java.io.ByteArrayOutputStream
import org.junit.Test
import org.junit.Assert._
import StringUtil._

class StringUtilTest {
  @Test def distilsNamesForMatching() {
    assertEquals("beatles", nameDistilled("The Beatles"))
    // The words and and the, spaces and punctuation all go and letters are lowercased; accented
    // letters stay.
    assertEquals("rockroll", nameDistilled("Rock and the Roll!"))
    assertEquals("sigurrós", nameDistilled("Sigur  Rós"))
    // A the inside a word is kept.
    assertEquals("therapy", nameDistilled("Therapy?"))
    // prunStr only removes the filler words, leaving the outer spaces.
    assertEquals(" rock roll ", prunStr(" rock and the roll "))
    // A leading digit maps to '0'; a name starting with anything else that isn't a letter, or an
    // empty one, maps to '#'.
    assertEquals('0', startingLetter("2Pac"))
    assertEquals('#', startingLetter("!!!"))
    assertEquals('#', startingLetter(""))
    assertEquals('b', startingLetter("Beck"))
  }

  @Test def hashesAndEncodes() {
    assertEquals("5d41402abc4b2a76b9719d911017c592", md5("hello"))
    assertEquals("de7c9b85b8b78aa6bc8a7a36f70a90701c9db4d9",
      hmac("The quick brown fox jumps over the lazy dog", "key", "HmacSHA1"))
    assertEquals(64, hmacSecret().length)
    // URL-safe alphabet without padding: bytes FB FF become -_8.
    assertEquals("-_8", base64(Array[Byte](-5, -1)))
    assertEquals(4, uuid().version)
  }

  @Test def printsFormattedLines() {
    val out = new ByteArrayOutputStream
    Console.withOut(out) { printlnf("%s has %d", "x", 3) }
    assertEquals("x has 3\n", out.toString)
  }
}
