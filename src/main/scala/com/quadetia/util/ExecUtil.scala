/*
 * Runs local programs through Apache Commons Exec, and remote commands and SCP transfers over
 * ch.ethz.ssh2 connections, returning output as (stdout, stderr, exit status) triples. Each ssh
 * and scp entry point opens a new Connection through createSSH and one of four authentication
 * helpers, checks the server key against the user's known_hosts, does its work and closes the
 * connection in a finally block. sshHelper opens one session per call, so scpUpload can run
 * several verification commands over one connection.
 */
package com.quadetia.util

import java.util.Timer
import java.io._
import org.apache.commons.exec.{ExecuteStreamHandler, DefaultExecutor, CommandLine}
import ch.ethz.ssh2.{KnownHosts, ServerHostKeyVerifier, Connection, StreamGobbler}

object ExecUtil {

  val execTimer = new Timer("com.quadetia.util.ExecUtil", true)
  /**
   * Read once when the object is first used, so later edits to the known_hosts file are not seen
   * by this process.
   */
  val knownHosts = new KnownHosts(new File(System.getProperty("user.home"), ".ssh/known_hosts"))

  /**
   * Shortcut that expects exit status 0.
   */
  def exec(cmd:String, args:String*):(String, String, Int) = {
    exec(cmd, 0, args.toArray:_*)
  }

  /**
   * CommandLine.parse splits cmd on whitespace, and each extra argument is added with quote
   * handling off, so exec("ls -l", 0, "my dir") runs ls with the two arguments -l and my dir.
   * setExitValue makes execute throw ExecuteException for any other exit code, so a returned
   * status equals expectedExitStatus.
   */
  def exec(cmd:String, expectedExitStatus:Int, args:String*):(String, String, Int) = {

    val commandLine = CommandLine.parse(cmd)
    args.toList.foreach {
      s:String => commandLine.addArgument(s, false)
    }

    val executor = new DefaultExecutor()
    executor.setExitValue(expectedExitStatus)

    var stdOutStr = ""
    var stdErrStr = ""
    var stdOut: InputStream = null
    // Commons Exec passes the process streams to these setters before it calls start, which is why
    // start can read from the stdOut gobbler; the process's stdin is left untouched.
    executor.setStreamHandler( new ExecuteStreamHandler{
      def setProcessInputStream(os: OutputStream) {}
      // getLines strips line terminators and the fold adds no separator, so output "a\nb\n" comes
      // back as "ab". The same applies to stderr and the ssh output. A thread drains stdout while
      // stderr is read, so neither pipe fills and blocks the process.
      def setProcessOutputStream(is: InputStream) = { stdOut = new StreamGobbler(is) }
      def setProcessErrorStream(is: InputStream) = { stdErrStr= scala.io.Source.fromInputStream(is).getLines().foldLeft("")(_+_) }
      def start() { stdOutStr= scala.io.Source.fromInputStream(stdOut).getLines().foldLeft("")(_+_) }
      def stop() {}
    })
    val exitValue = executor.execute(commandLine)

    (stdOutStr, stdErrStr, exitValue)
  }

  /**
   * No shell is involved here: cmds(0) is the program and the rest are its arguments, so
   * bash("ls", "/tmp") is the same as exec("ls", 0, "/tmp").
   */
  def bash(cmds:String*):(String, String, Int) = { bash(0, cmds.toArray:_*) }

  /**
   * An empty cmds throws at cmds(0) before anything runs.
   */
  def bash(expectedExitStatus:Int, cmds:String*):(String, String, Int) = {
    exec(cmds(0), expectedExitStatus, cmds.drop(1):_*)
  }

  /**
   * The four ssh overloads differ only in authentication; this one sends only the user name, with
   * no password or key.
   */
  def ssh(host:String, port: Int, user:String, connectTimeout:Int, cmds:String*):(String, String, Int) = {
    val conn = createSSHNoneAuth(host, port, connectTimeout, user)
    try {
      sshHelper(conn, cmds.toList)
    } finally
      conn.close()
  }

  def ssh(host:String, port:Int, user:String, key:File, connectTimeout:Int, cmds:String*): (String, String, Int) = {
    val conn = createSSHKeyAuth(host, port, connectTimeout, user, key)
    try {
      sshHelper(conn, cmds.toList)
    } finally
      conn.close()
  }

  def ssh(host:String, port:Int, user:String, key:File, pass:String, connectTimeout:Int, cmds:String*): (String, String, Int) = {
    val conn = createSSHKeyPassAuth(host, port, connectTimeout, user, key, pass)
    try {
      sshHelper(conn, cmds.toList)
    } finally
      conn.close()
  }

  def ssh(host:String, port: Int, user:String, pass:String, connectTimeout:Int, cmds:String*):(String, String, Int) = {
    val conn = createSSHUserAuth(host, port, connectTimeout, user, pass)
    try {
      sshHelper(conn,cmds.toList)
    } finally
      conn.close()
  }

  //////////
  // Helpers - open connections with the different auth methods
  //////////
  private def createSSHUserAuth(host:String, port:Int, connectTimeout:Int, user:String, pass:String):Connection = {
    val conn = createSSH(host, port, connectTimeout)
    conn.authenticateWithPassword(user, pass)
    conn
  }

  private def createSSHKeyPassAuth(host:String, port:Int, connectTimeout:Int, user:String, key:File, pass:String):Connection = {
    val conn = createSSH(host, port, connectTimeout)
    conn.authenticateWithPublicKey(user, key, pass)
    conn
  }

  private def createSSHKeyAuth(host:String, port:Int, connectTimeout:Int, user:String, key:File):Connection = {
    val conn = createSSH(host, port, connectTimeout)
    // A null passphrase is for a key file that is not encrypted.
    conn.authenticateWithPublicKey(user, key, null)
    conn
  }

  private def createSSHNoneAuth(host:String, port:Int, connectTimeout:Int, user:String):Connection = {
    val conn = createSSH(host, port, connectTimeout)
    conn.authenticateWithNone(user)
    conn
  }

  private def createSSH(host:String, port:Int, connectTimeout:Int):Connection = {
    val conn = new Connection(host, port)
    // connectTimeout is used for both the TCP connect and the key exchange timeouts, in
    // milliseconds. Only a verifyHostkey result of 0 accepts the key; any other result rejects it
    // and connect fails.
    conn.connect(new ServerHostKeyVerifier {
      def verifyServerHostKey(hostname: String, port: Int, serverHostKeyAlgo: String, serverHostKey: Array[Byte]): Boolean = {
        knownHosts.verifyHostkey(hostname, serverHostKeyAlgo, serverHostKey) == 0
      }
    }, connectTimeout, connectTimeout)
    conn
  }

  private def sshHelper(conn:Connection, cmds:List[String]): (String, String, Int) = {
    val sess = conn.openSession()
    try {
      // Commands run in sequence on the remote side, for example List("cd /tmp", "ls") becomes "cd
      // /tmp; ls". An empty list makes reduceLeft throw UnsupportedOperationException.
      val cmdStr = cmds.reduceLeft(_ + "; " + _)
      sess.execCommand(cmdStr)

      // A thread drains stderr while all of stdout is read, so the channel window never fills.
      val stdErr = new StreamGobbler(sess.getStderr())
      val out = scala.io.Source.fromInputStream(sess.getStdout()).getLines().foldLeft("")(_+_)
      val err = scala.io.Source.fromInputStream(stdErr).getLines().foldLeft("")(_+_)

      // wait until the remote exit status is available
      sess.waitForCondition(ch.ethz.ssh2.ChannelCondition.EXIT_STATUS, 0)

      val status = sess.getExitStatus()

      (out,err,status)
    } finally {
      sess.close()
    }
  }

  //////////
  //SCP
  //////////
  def scpDownload(host:String, port: Int, user:String, pass:String, connectTimeout:Int, src:File, dst:File): Unit = {
    val conn = createSSHUserAuth(host, port, connectTimeout, user, pass)
    try {
      scpDownloadHelper(conn, src, dst)
      // This ls runs on the local machine through exec, not over the SSH connection.
      val (stdOut, stdErr, status) = bash("ls", dst.getPath)
      if (status != 0) {
        val (stdOut, stdErr, status2) = bash("ls", new File(dst, src.getName).getPath)
        if (status2 != 0)
          throw new Exception("Local File " + dst.getPath + " DNE from " + host)
      }
    } finally {
      conn.close()
    }
  }

  def scpUpload(host:String, port: Int, user:String, pass:String, connectTimeout:Int, src:File, dst:File): Unit = {

    val conn = createSSHUserAuth(host, port, connectTimeout, user, pass)
    try {
      // put treats dst as the remote target directory, so the file lands at dst/srcName, which is
      // the path dstFile checks below.
      scpUploadHelper(conn, src, dst, "0666")
      val dstFile = new File(dst, src.getName)
      val (stdOut, stdErr, status) = sshHelper(conn, List("ls " + dstFile.getPath))
      if ( status != 0 ) {
        throw new Exception("Remote File " + dst.getPath + " or " + dstFile.getPath +" DNE on " + host + " " + status + " " + stdOut)
      }
      // md5sum prints "<hash>  <path>", so the first space-separated field is the hash, and
      // equalsIgnoreCase lets either side use upper- or lowercase hex.
      val remoteMD5 = sshHelper(conn, List("md5sum " + dstFile.getPath))._1.split(" ")(0)
      val localMD5 = FileUtil.md5(src)
      if (! remoteMD5.equalsIgnoreCase(localMD5)){
        throw new Exception("Remote File " + dstFile.getPath + " mismatched md5 " + remoteMD5 + " vs " + localMD5 + " " + status + " " + stdOut)
      }
    } finally {
      conn.close()
    }
  }

  def scpDownloadHelper(conn:Connection, src:File, dst:File) {
    val scp = conn.createSCPClient()
    // get treats dst as the local target directory, keeping the remote file's name.
    scp.get(src.getPath, dst.getPath)
  }

  def scpUploadHelper(conn:Connection, src:File, dst:File, mode:String) {
    val scp = conn.createSCPClient()
    scp.put(src.getPath, dst.getPath, mode)
  }
}
