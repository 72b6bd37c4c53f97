package com.quadetia.util

import java.io.{File, IOException}
import java.nio.file.Files
import org.apache.commons.exec.ExecuteException
import org.junit.{Rule, Test}
import org.junit.Assert._
import org.junit.rules.TemporaryFolder

/** Runs against the OpenSSH server that .ci/services starts on 127.0.0.1:2222 */
class ExecUtilTest {
  val folder = new TemporaryFolder
  @Rule def tmp = folder

  val keys = new File(System.getProperty("user.home"), ".ssh")
  val (host, port, timeout) = ("127.0.0.1", 2222, 10000)
  val cmds = List("echo out", "echo err >&2", "exit 3")

  @Test(timeout = 60000) def runsLocalPrograms() {
    assertEquals(("a b", "", 0), ExecUtil.exec("echo", "a", "b"))
    assertEquals(("a  b", "", 0), ExecUtil.exec("echo", "a  b"))
    assertEquals(("ab", "", 0), ExecUtil.bash("printf", "a\\nb\\n"))
    val (out, err, status) = ExecUtil.bash(2, "ls /nonexistent")
    assertEquals(("", 2), (out, status))
    assertTrue(err, err.contains("No such file"))
    // more stderr than a pipe holds, while stdout is still open
    val (perlOut, perlErr, _) = ExecUtil.bash("perl", "-e", "print{STDERR}1x200000;print(2)")
    assertEquals(("2", 200000), (perlOut, perlErr.length))
  }

  @Test def unexpectedExitStatusThrows() {
    try {
      ExecUtil.exec("ls", "/nonexistent")
      fail("no exception")
    } catch { case e: ExecuteException => assertEquals(2, e.getExitValue) }
  }

  @Test(timeout = 60000) def runsCommandsOverSshWithEachLogin() {
    assertEquals(("out", "err", 3), ExecUtil.ssh(host, port, "qnone", timeout, cmds: _*))
    assertEquals(("out", "err", 3), ExecUtil.ssh(host, port, "qtest", new File(keys, "id_rsa"), timeout, cmds: _*))
    assertEquals(("out", "err", 3),
      ExecUtil.ssh(host, port, "qtest", new File(keys, "id_rsa_pass"), "key-pass", timeout, cmds: _*))
    assertEquals(("qtest", "", 0), ExecUtil.ssh(host, port, "qtest", "qtest-pass", timeout, "whoami"))
    // more stderr than the channel window holds, before stdout closes
    val (out, err, _) = ExecUtil.ssh(host, port, "qtest", "qtest-pass", timeout, "head -c 300000 /dev/zero >&2", "echo out")
    assertEquals(("out", 300000), (out, err.length))
  }

  @Test def refusesUnknownHostKeysAndFailedLogins() {
    try {
      ExecUtil.ssh(host, port, "qtest", "wrong", timeout, "true")
      fail("no exception")
    } catch { case e: IllegalStateException => assertTrue(e.getMessage, e.getMessage.contains("not authenticated")) }
    // The server on port 2223 has a host key that known_hosts does not hold. No timeout: after a
    // failed connect with one, ganymed-ssh2 build250's timeout thread spins and stalls later connects.
    try {
      ExecUtil.ssh(host, 2223, "qtest", "qtest-pass", 0, "true")
      fail("no exception")
    } catch { case e: IOException => assertTrue(e.getCause.getCause.getMessage.contains("hostkey was not accepted")) }
  }

  @Test def copiesFilesOverScp() {
    val remote = folder.newFolder
    // the remote user qtest writes into the test's folder
    for (dir <- List(folder.getRoot, remote)) {
      dir.setWritable(true, false)
      dir.setExecutable(true, false)
    }
    val src = folder.newFile("song.mp3")
    Files.write(src.toPath, "scp test".getBytes)
    ExecUtil.scpUpload(host, port, "qtest", "qtest-pass", timeout, src, remote)
    val downloads = folder.newFolder("down loads")
    ExecUtil.scpDownload(host, port, "qtest", "qtest-pass", timeout, new File(remote, "song.mp3"), downloads)
    assertEquals("scp test", new String(Files.readAllBytes(new File(downloads, "song.mp3").toPath)))
    try {
      ExecUtil.scpDownload(host, port, "qtest", "qtest-pass", timeout, new File(remote, "none.mp3"), downloads)
      fail("no exception")
    } catch { case e: IOException => }
  }
}
