/*
 * Each argument is read as a file path and handled on its own: MetaExtractor.getUploadData builds
 * the record, then four formatted lines go to standard output through StringUtil.printlnf.
 */
package com.quadetia.example

import java.io.File
import com.quadetia.util.{MetaExtractor, StringUtil}

/** Example: prints the upload record of each MP3 file given, and its artist's distilled name */
object UploadRecords {
  def main(args: Array[String]) {
    for (path <- args) {
      // true asks for the audio-only hash, so hash is filled rather than null.
      val upload = MetaExtractor.getUploadData(new File(path), true)
      val (tag, meta) = (upload.tag, upload.meta)
      StringUtil.printlnf("%s checksum=%d hash=%s", upload.filename, upload.checksum, upload.hash)
      StringUtil.printlnf("  %s, %d kbps, %d Hz, %s, %d s, vbr=%s",
        tag.codec, tag.bitrate, tag.sampleRate, tag.channels, tag.duration, tag.vbr)
      StringUtil.printlnf("  title=%s artist=%s album=%s genre=%s year=%d track=%s artwork=%s",
        meta.title, meta.artist, meta.album, meta.genre, meta.year, meta.track, meta.hasArt)
      // An untagged file has a null artist, so Option keeps nameDistilled from seeing null and an
      // empty string prints instead.
      StringUtil.printlnf("  distilled artist=%s", Option(meta.artist).map(StringUtil.nameDistilled).getOrElse(""))
    }
  }
}
