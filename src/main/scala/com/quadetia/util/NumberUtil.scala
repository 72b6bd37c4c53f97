package com.quadetia.util

/** Utility object that provides some low level functionality for dealing
 * with common number operations
 */
object NumberUtil {
  val randGen = new java.util.Random

  /** Returns a pseudo-random number between 0 (inclusive) and
   *  end (exclusive)
   */
  def rand(end: Int) : Int = {
    // end must be positive, or java.util.Random throws IllegalArgumentException.
    randGen.nextInt(end)
  }

  /** Returns a pseudo-random number between start (inclusive) and 
   *  end (exclusive)
   */
  def rand(start: Int, end: Int) : Int = {
    // end must be greater than start; rand(5, 8) returns 5, 6 or 7.
    randGen.nextInt(end-start) + start
  }

  /** Utility method to move the bytes from one array to another.
   *
   *  @param srcBuffer the buffer to move the bytes from
   *  @param srcOffset the offset in the srcBuffer to start copying the bytes
   *  @param dstBuffer the buffer to copy the bytes into
   *  @param dstOffset the offset in the dstBuffer to start copying
   */
  def moveBytes(srcBuffer: Array[Byte], srcOffset: Int, dstBuffer: Array[Byte], dstOffset: Int) {
    var j = dstOffset
    // Copies through to the end of srcBuffer, so dstBuffer needs dstOffset + (srcBuffer.size -
    // srcOffset) free slots.
    for(i <- srcOffset until srcBuffer.size) {
     dstBuffer(j) = srcBuffer(i)
      j += 1
    }
  }

  val BIG_ENDIAN = 0
  val LITTLE_ENDIAN = 1

  /** Converts a short into an array of bytes with the given endian order */
  def short2Bytes(num: Short, endian: Int = BIG_ENDIAN) : Array[Byte] = {
    val numBytes = new Array[Byte](2)
    // 0x1234 becomes [0x12, 0x34] big endian and [0x34, 0x12] little endian.
    if(endian == BIG_ENDIAN) {
      numBytes(1) = (num & 0xff).asInstanceOf[Byte]
      numBytes(0) = (((num >>  8) & 0xff)).asInstanceOf[Byte]
    } else {
      numBytes(0) = (num & 0xff).asInstanceOf[Byte]
      numBytes(1) = (((num >>  8) & 0xff)).asInstanceOf[Byte]
    }
    numBytes
  }

  /** Conerts an array of bytes into a short with the given endian order */
  def bytes2Short(numBytes: Array[Byte], endian: Int = BIG_ENDIAN, offset: Int = 0) : Short = {
    require(numBytes.size >= 2)
    require(offset >= 0)
    var num = 0
    if(endian == BIG_ENDIAN) {
      // Masking undoes sign extension of the bytes; [0x12, 0x34] big endian gives 0x1234 = 4660.
      num = (numBytes(1+offset) & 0xff) +
             ((numBytes(0+offset) << 8) & 0xff00)
    } else {
      num = (numBytes(0+offset) & 0xff) +
             ((numBytes(1+offset) << 8) & 0xff00)
    }
    num.asInstanceOf[Short]
  }

  /** Converts an int into an array of bytes with the given endian order
   *  into the given bytebuffer. This method also lets the caller specify
   *  an offset in the buffer to start writing into
   */
  def int2Bytes(numBytes: Array[Byte], num: Int, endian: Int, offset: Int) {
    int2Bytes(numBytes,num.toLong,endian,offset)
  }

  /** Converts an long into an array of bytes with the given endian order
   *  into the given bytebuffer. This method also lets the caller specify
   *  an offset in the buffer to start writing into
   */
  def int2Bytes(numBytes: Array[Byte], num: Long, endian: Int, offset: Int) {
    // Only the low 32 bits are written, into slots offset to offset+3, which must exist.
    if(endian == BIG_ENDIAN) {
      // 0x01020304 big endian fills [1, 2, 3, 4]; little endian fills [4, 3, 2, 1].
      numBytes(3+offset) = (num & 0xff).asInstanceOf[Byte]
      numBytes(2+offset) = (((num >>  8) & 0xff)).asInstanceOf[Byte]
      numBytes(1+offset) = (((num >> 16) & 0xff)).asInstanceOf[Byte]
      numBytes(0+offset) = (((num >> 24) & 0xff)).asInstanceOf[Byte]
    } else {
      numBytes(0+offset) = (num & 0xff).asInstanceOf[Byte]
      numBytes(1+offset) = (((num >>  8) & 0xff)).asInstanceOf[Byte]
      numBytes(2+offset) = (((num >> 16) & 0xff)).asInstanceOf[Byte]
      numBytes(3+offset) = (((num >> 24) & 0xff)).asInstanceOf[Byte]
    }
  }

  /** Converts an int into an array of bytes with the given endian order */
  def int2Bytes(num: Int, endian: Int) : Array[Byte] = {
    int2Bytes(num.toLong, endian)
  }

  /** Converts an long into an array of bytes with the given endian order */
  def int2Bytes(num: Long, endian: Int) : Array[Byte] = {
    val numBytes = new Array[Byte](4)
    int2Bytes(numBytes, num, endian, 0)
    numBytes
  }

  /** Conerts an array of bytes into a int with the given endian order */
  def bytes2Int(numBytes: Array[Byte], endian: Int, offset: Int) : Int = {
    var num = 0
    if(endian == BIG_ENDIAN) {
      // Each mask keeps a sign-extended byte in its own slot; 0xFF shifted by 8 becomes 0xFFFFFF00
      // before masking to 0xFF00.
      num = (numBytes(3+offset) & 0xff) +
             ((numBytes(2+offset) << 8) & 0xff00) +
             ((numBytes(1+offset) << 16) & 0xff0000) +
             ((numBytes(0+offset) << 24) & 0xff000000)
    } else {
      num = (numBytes(0+offset) & 0xff) +
             ((numBytes(1+offset) << 8) & 0xff00) +
             ((numBytes(2+offset) << 16) & 0xff0000) +
             ((numBytes(3+offset) << 24) & 0xff000000)
    }
    num
  }


}
