/*
 * Handles files stored by numeric id as <id>.mp3 under nested folders derived from the id, either
 * searched across several roots or placed under one root. It also computes Adler-32 and MD5
 * checksums and copies streams and files with 4 KB buffers. A lock-file helper ends the process
 * when another instance already holds the lock.
 */
package com.quadetia.util

import java.io.{File, FileInputStream, FileOutputStream, InputStream}
import java.util.zip.{Adler32, CheckedInputStream}

object FileUtil {
  def getFileChecksum(file:File):Long = {
		val cis = new CheckedInputStream(new FileInputStream(file),new Adler32)
    try {
		  val buffer = new Array[Byte](4096)
		  while(cis.read(buffer) >= 0) {}
		  return cis.getChecksum.getValue
    } finally {
      cis.close()
    }
	}
  
  /**
   * Roots are tried in array order and the first existing file wins; null is returned when no root
   * has it.
   */
  def getFile(fileId:Long, folders:Array[File]):File = {
    for (folder <- folders) {
      val fileDir = new File(folder, getFilePath(fileId))
      val file = new File(fileDir, fileId+".mp3")
      if (file.exists())
        return file
    }
    null
  }
  
  /**
   * Takes four-digit groups from the right of the decimal id and leaves the leading 1–4 digits
   * out. For example, 123456789 gives "/6789/2345/", and any id of up to four digits gives "/".
   * toInt drops leading zeros, so the group "0042" becomes "42".
   */
  def getFilePath(fileId:Long) = {
    val fileIdStr = fileId.toString
    val len = fileIdStr.length
    var path = "/"
    var pos = len
    while(pos > 4) {
      val partPath = fileIdStr.slice(pos-4,pos).toInt
      pos -= 4
      path += partPath + "/"
    }
    
    path
  }
  
  def getFullFilePath(fileId:Long, baseFolder:File) = {
    val filePath = new File(baseFolder, getFilePath(fileId))
    new File(filePath, fileId+".mp3")
  }
  
  def getMimeType(file:File) = {
    "audio/mpeg"
  }
  
  def downloadFile(filePath:File,in:InputStream) {
    filePath.getParentFile().mkdirs()
    
    val fileOut = new FileOutputStream(filePath);
    val buffer = new Array[Byte](4096)
    var read = 0
    try {
      read = in.read(buffer,0,buffer.length)
      while (read > 0) {
        fileOut.write(buffer, 0, read)
        read = in.read(buffer,0,buffer.length)
      }
    }finally { fileOut.close() }
    
  }
  
  def copyFile(srcFile:File, destFile:File) {
    val fileIn = new FileInputStream(srcFile);
    val fileOut = try { new FileOutputStream(destFile) } catch { case e:Exception => fileIn.close(); throw e }
    val buffer = new Array[Byte](4096)
    var read = 0
    try {
      read = fileIn.read(buffer,0,buffer.length)
      while (read > 0) {
        fileOut.write(buffer, 0, read)
        read = fileIn.read(buffer,0,buffer.length)
      }
      
    }finally { 
      try {
        fileIn.close()
      } catch {case e:Exception => e.printStackTrace()}
      try {
        fileOut.close()
      } catch {case e:Exception => e.printStackTrace()}
    }
    
  }
  
  
  def md5(file:File) = {
    com.twmacinta.util.MD5.asHex(com.twmacinta.util.MD5.getHash(file))
  }
  
  def lock(lockFilename:String):Boolean = lock(new File(lockFilename))
  /**
   * Ends the JVM with status -1 if the lock file already exists or another process creates it
   * first; deleteOnExit removes the file on normal shutdown.
   */
  def lock(lockFile:File):Boolean = {
  	if(lockFile.exists()) {
  		println("Archive.scala already running")
  		System.exit(-1)
  		return false
  	} else if(lockFile.createNewFile()) {
  		lockFile.deleteOnExit()
  		return true
  	} else {
  		println("Archive.scala already running")
  		System.exit(-1)
  		return false
  	}
  }
  
}
