/*
 * Checks FileUtil's whole-file checksum and MD5, its id-based directory sharding and lookup,
 * stream and file copying, and the single-instance lock, which is taken a second time in a child
 * JVM through LockHolder.
 */
package com.quadetia.util

import java.io.{ByteArrayInputStream, File}
import java.nio.file.Files
import org.junit.{Rule, Test}
import org.junit.Assert._
import org.junit.rules.TemporaryFolder
import FileUtil._

class FileUtilTest {
  val folder = new TemporaryFolder
  @Rule def tmp = folder

  /**
   * Each call makes a new temporary file holding the five bytes of hello.
   */
  private def hello = {
    val file = folder.newFile
    Files.write(file.toPath, "hello".getBytes)
    file
  }

  @Test def checksumsAFile() {
    assertEquals(0x062c0215L, getFileChecksum(hello))
  }

  @Test def md5OfAFile() {
    assertEquals("5d41402abc4b2a76b9719d911017c592", md5(hello))
  }

  @Test def shardsFilesById() {
    // The path takes the id's last four digits, then the four before them, each as a number:
    // 123456789 gives 6789 then 2345, 100000042 gives 42 then 0, and 1234 gives only the root.
    assertEquals("/6789/2345/", getFilePath(123456789))
    assertEquals("/42/0/", getFilePath(100000042))
    assertEquals("/", getFilePath(1234))
    val (empty, store) = (folder.newFolder, folder.newFolder)
    val file = getFullFilePath(123456789, store)
    assertEquals(new File(store, "6789/2345/123456789.mp3"), file)
    // getFile searches the given base folders and returns null while the file exists in none of
    // them.
    assertNull(getFile(123456789, Array(empty, store)))
    file.getParentFile.mkdirs()
    file.createNewFile()
    assertEquals(file, getFile(123456789, Array(empty, store)))
    assertEquals("audio/mpeg", getMimeType(file))
  }

  @Test def copiesStreamsAndFiles() {
    val bytes = Array.tabulate[Byte](10000)(_.toByte)
    val downloaded = new File(folder.getRoot, "a/b/song.mp3")
    // The a/b parent folders don't exist yet; downloadFile creates them before writing.
    downloadFile(downloaded, new ByteArrayInputStream(bytes))
    val copy = new File(folder.getRoot, "copy.mp3")
    copyFile(downloaded, copy)
    assertArrayEquals(bytes, Files.readAllBytes(copy.toPath))
  }

  @Test def secondLockHolderExits() {
    val lockFile = new File(folder.getRoot, "app.lock")
    // This JVM now holds the lock, so the child started below finds it taken.
    assertTrue(lock(lockFile))
    val java = new File(System.getProperty("java.home"), "bin/java").getPath
    // 255 is the exit status exec expects from the child; any other status would throw.
    val (out, _, _) = ExecUtil.exec(java, 255, "-cp", System.getProperty("java.class.path"),
      "com.quadetia.util.LockHolder", lockFile.getPath)
    assertEquals("Archive.scala already running", out)
  }
}

/** Takes the lock in a child JVM, since FileUtil.lock exits the JVM when the lock is held */
object LockHolder {
  /**
   * args(0) is the lock file path the test passes.
   */
  def main(args: Array[String]) {
    FileUtil.lock(args(0))
  }
}
