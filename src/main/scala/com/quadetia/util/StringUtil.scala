/*
 * Turns names into compact lowercase keys and a one-character grouping letter, and wraps MD5,
 * HMAC, random key and UUID generation, and URL-safe Base64 encoding. nameDistilled pads its input
 * so prunStr can strip filler words even at the edges, then drops punctuation and whitespace. The
 * precompiled regexes and the HmacSHA1 key generator are shared fields.
 */
package com.quadetia.util

import java.util.UUID
import com.twmacinta.util.MD5
import javax.crypto.Mac
import javax.crypto.KeyGenerator
import javax.crypto.spec.SecretKeySpec
import org.apache.commons.codec.binary.Base64

object StringUtil {
  val nonAlphaRegex = new util.matching.Regex("[^\\p{L}\\p{N}]+")
  val deleteRegex   = new util.matching.Regex("\\s+and\\s+|\\s+but\\s+|\\s+or\\s+|\\s+the\\s+|\\s+a\\s+|\\s+of\\s+")
  val spaceRegex    = new util.matching.Regex("\\s+")
  val hmacSHA1KeyGen = KeyGenerator.getInstance("HmacSHA1")

  def nameDistilled(str: String): String = {
    val lowerCaseStr = str.toLowerCase

    // Padding lets deleteRegex, which needs whitespace on both sides, match a filler word at
    // either end, e.g. "the beatles" -> " the beatles " -> " beatles ".
    val paddedStr = " " + lowerCaseStr  + " "
    
    //Remove phrases which should be ignored
    val prunedStr = prunStr(paddedStr)

    //Replace each run of non-alphanumeric characters with a single space
    val spaceStr = nonAlphaRegex.replaceAllIn(prunedStr, " ")

    val trimmedStr = spaceStr.trim

    //Remove all spaces
    val noSpaceStr = spaceRegex.replaceAllIn(trimmedStr, "")

    noSpaceStr
  }

  def prunStr(str: String): String = {
    var newStr = str

    // Replaces one match per pass and rescans, because adjacent words share a space: in " and the
    // x" one replaceAll pass would consume the space before "the" and leave it behind.
    while (deleteRegex.findFirstMatchIn(newStr) match {
      case Some(m) =>
        newStr = deleteRegex.replaceFirstIn(newStr, " ")
        true
      case _ =>
        false
    }) {}

    newStr
  }

  def startingLetter(str: String): Char = {
    if (str.matches("^[0-9].*")) '0'
    else if (str.matches("^[^\\p{L}\\p{N}].*") || str.equals("")) '#'
    else str(0).toLower
  }

  def md5(str: String): String = {
    val md5 = new MD5()
    md5.Update(str, null)
    md5.asHex.toLowerCase
  }

  def uuid(): UUID = {
    UUID.randomUUID()
  }

  def hmac(data: String, key: String, algo: String): String = {
    val signingKey = new SecretKeySpec(key.getBytes(), algo)
    val mac = Mac.getInstance(algo)
    mac.init(signingKey)
    val rawHmac = mac.doFinal(data.getBytes())

    com.twmacinta.util.MD5.asHex(rawHmac)
  }

  def hmacSecret(): Array[Byte] = {
    hmacSHA1KeyGen.generateKey().getEncoded
  }

  def base64(data: Array[Byte]): String = {
    Base64.encodeBase64URLSafeString(data)
  }

  def printlnf(str: String, xs: Any*) = println(str.format(xs:_*))
}
