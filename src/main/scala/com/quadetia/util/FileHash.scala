package com.quadetia.util

import java.io.File
import java.nio.file.Files
import com.twmacinta.util.MD5

object FileHash {
  /** Returns the MD5 of the file's audio bytes, without a leading ID3v2 and a trailing ID3v1 tag,
   *  so copies of one recording that differ only in their tags hash the same
   */
  def mp3ByteHash(file: File): Array[Byte] = {
    val bytes = Files.readAllBytes(file.toPath)
    var start = 0
    if (bytes.length >= 10 && new String(bytes, 0, 3, "ISO-8859-1") == "ID3") {
      // the size is a synchsafe integer: 7 bits in each of bytes 6 to 9
      val size = (6 to 9).foldLeft(0)((sum, i) => (sum << 7) | (bytes(i) & 0x7f))
      val footer = if ((bytes(5) & 0x10) != 0) 10 else 0
      start = math.min(10 + size + footer, bytes.length)
    }
    var end = bytes.length
    if (end - start >= 128 && new String(bytes, end - 128, 3, "ISO-8859-1") == "TAG") {
      end -= 128
    }
    val md5 = new MD5()
    md5.Update(bytes, start, end - start)
    md5.Final()
  }
}
