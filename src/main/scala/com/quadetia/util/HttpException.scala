/*
 * Signals a non-200 status, keeping code and body only in the message.
 */
package com.quadetia.util

class HttpException(statusCode:Int, msg:String) extends
  Exception("Http Error: StatusCode="+statusCode+" Msg="+msg)
