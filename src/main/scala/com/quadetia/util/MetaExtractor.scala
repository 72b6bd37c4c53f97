/*
 * Reads an audio file's header and tag with jaudiotagger and turns them into an AudioTag (format,
 * bitrate, sample rate, channels, length, VBR) and an AudioMeta (title, artist, album and so on).
 * getUploadData adds the file checksum and, if asked, the MD5 hex of FileHash.mp3ByteHash to build
 * an AudioUpload. The check helpers turn missing strings into "" and unparsable numbers into -1.
 */
package com.quadetia.util

import java.io.File

import com.quadetia.model.meta.{AudioTag,AudioMeta,AudioUpload}

import org.jaudiotagger.tag._
import org.jaudiotagger.audio.AudioFileIO
import com.twmacinta.util.MD5

object MetaExtractor {
  
  /** Returns a tupple with the (AudioTag, AudioMeta) for the given file
   *
   *  @param file The MP3 File to extract the metadata from
   */
  def getAudioData(file: File) : (AudioTag, AudioMeta) = {
    val aFile = AudioFileIO.read(file)
    val tag: Tag = aFile.getTag
    val aHeader = aFile.getAudioHeader
    // Without a tag only header data is kept, and the meta gets nulls, year -1 and no art, not the
    // empty strings the tagged branch gives.
    if(tag == null) {
      (new AudioTag(
        checkStr(aHeader.getFormat),
        checkBitrate(aHeader.getBitRate), 
        checkInt(aHeader.getSampleRate), 
        aHeader.getChannels, 
        aHeader.getTrackLength,
        aHeader.isVariableBitRate),
      new AudioMeta(
        null,
        null,
        null,
        null,
        -1,
        null,
        false))
    } else {
      val artWork = tag.getFirstArtwork

      val hasArt = if(artWork == null) {
        false
      } else {
        true
      }
      (new AudioTag(
        codec = checkStr(aHeader.getFormat),
        bitrate = checkBitrate(aHeader.getBitRate),
        sampleRate = checkInt(aHeader.getSampleRate),
        channels = aHeader.getChannels,
        duration = aHeader.getTrackLength,
        vbr = aHeader.isVariableBitRate),
      new AudioMeta(
        title = checkStr(tag.getFirst(FieldKey.TITLE)),
        artist = checkStr(tag.getFirst(FieldKey.ARTIST)),
        album = checkStr(tag.getFirst(FieldKey.ALBUM)),
        genre = checkStr(tag.getFirst(FieldKey.GENRE)),
        year = checkInt(tag.getFirst(FieldKey.YEAR)),
        track = checkStr(getTrack(tag)),
        hasArt = hasArt))
    }
  }

  private def getTrack(tag: Tag) = {
    try {
      tag.getFirst(FieldKey.TRACK)
    } catch { case _: Exception => 
      "-1"
    }
  }

  private def checkStr(str: String) : String = {
    if(str != null) str else ""
  }

  /**
   * Only plain digits pass, so "-5" or "12a" give -1, while a digit string too long for Int still
   * throws on toInt.
   */
  private def checkInt(str: String) = {
    if(str != null && str.matches("[0-9]+")) str.toInt else -1
  }

  private def checkBitrate(str: String) = {
    // "~192" drops the tilde and gives 192; anything else falls through to checkInt, so "320"
    // gives 320 and "abc" gives -1.
    if(str != null && str.matches("~[0-9]+")) str.drop(1).toInt else checkInt(str)
  }

  def getUploadData(file: File, getHash: Boolean) : AudioUpload = {
    val (tag, meta) = getAudioData(file)
    val checksum = FileUtil.getFileChecksum(file)
    val filename = file.getPath
    val hash: String = if(getHash) MD5.asHex(FileHash.mp3ByteHash(file)) else null
    new AudioUpload(filename, checksum, hash, tag, meta)
  }
}
