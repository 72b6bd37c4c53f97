/*
 * Checks MetaExtractor against MP3 fixtures on the test classpath: header and tag read from a
 * tagged file, defaults for an untagged one, VBR detection, and upload records whose hash ignores
 * tags.
 */
package com.quadetia.util

import java.io.File
import com.quadetia.model.meta.{AudioMeta, AudioTag}
import org.junit.Test
import org.junit.Assert._

class MetaExtractorTest {
  /**
   * Loads a fixture from the /mp3 resource folder as a File.
   */
  private def mp3(name: String) = new File(getClass.getResource("/mp3/" + name).toURI)

  @Test def readsHeaderAndTag() {
    val (tag, meta) = MetaExtractor.getAudioData(mp3("tagged.mp3"))
    assertEquals(AudioTag("MPEG-2 Layer 3", 64, 22050, "Mono", 1, false), tag)
    assertEquals(AudioMeta("Come Together", "The Beatles", "Abbey Road", "Rock", 1969, "1", false), meta)
  }

  @Test def untaggedAndVbrFiles() {
    // An untagged file gives null text fields, year -1 and no artwork.
    assertEquals(AudioMeta(null, null, null, null, -1, null, false), MetaExtractor.getAudioData(mp3("plain.mp3"))._2)
    val vbr = MetaExtractor.getAudioData(mp3("vbr.mp3"))._1
    assertTrue(vbr.vbr)
    assertTrue(vbr.bitrate > 0)
  }

  @Test def buildsUploadRecordsWithTheAudioOnlyHash() {
    val tagged = MetaExtractor.getUploadData(mp3("tagged.mp3"), true)
    val plain = MetaExtractor.getUploadData(mp3("plain.mp3"), true)
    assertEquals(mp3("tagged.mp3").getPath, tagged.filename)
    assertEquals(FileUtil.getFileChecksum(mp3("tagged.mp3")), tagged.checksum)
    // The checksum covers the whole file, so the tags make it differ.
    assertNotEquals(plain.checksum, tagged.checksum)
    // plain has no tags, so its whole-file MD5 is also its audio-only hash.
    assertEquals(FileUtil.md5(mp3("plain.mp3")), plain.hash)
    assertEquals(plain.hash, tagged.hash)
    assertEquals(MetaExtractor.getAudioData(mp3("tagged.mp3")), (tagged.tag, tagged.meta))
    // false skips hashing, leaving hash null.
    assertNull(MetaExtractor.getUploadData(mp3("plain.mp3"), false).hash)
  }
}
