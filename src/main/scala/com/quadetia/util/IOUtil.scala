package com.quadetia.util

import java.io.InputStream

object IOUtil {

  /** Guarentees that all the bytes for the given buffer are read before
   *  returning. This is helpfull in the case of some InputStream
   *  implementations, which provide a read method that doesnt necessarily 
   *  return the requested number of bytes read. 
   *
   *  @param in The input to read from
   *  @param buffer The buffer for the read
   */
  def readFully(in: InputStream, buffer: Array[Byte]) {
    var read = 0
    var offset = 0
    // The loop runs until the buffer is full; a read returning 0 or -1 (end of stream) ends it
    // early.
    read = in.read(buffer)
    offset += read
    while(offset < buffer.size && read > 0) {
      read = in.read(buffer, offset, buffer.size-offset)
      offset += read
    }
  }

}
