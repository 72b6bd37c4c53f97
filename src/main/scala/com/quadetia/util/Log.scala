/*
 * Writes log messages through SLF4J under the class of whichever code called Log, formatting each
 * message with String.format after CollectionUtil.anyArray2ObjectArray converts the params.
 */
package com.quadetia.util

import org.slf4j.LoggerFactory

object Log {
  private def logger() = {
    val stackTrace = new Exception().getStackTrace
    // Index 0 is logger itself and index 1 the public Log method, so index 2 is the caller;
    // calling logger from a deeper helper would name the wrong class.
    val callStackElement = stackTrace(2)
    val callClass = Class.forName(callStackElement.getClassName)
    LoggerFactory.getLogger(callClass)
  }
  def warn(str: String, params: Any*) {
    logger.warn(String.format(str, CollectionUtil.anyArray2ObjectArray(params.toArray):_*))
  }

  def info(str: String, params: Any*) {
    logger.info(String.format(str, CollectionUtil.anyArray2ObjectArray(params.toArray):_*))
  }

  def info(any: Any) {
    logger.info(any.toString)
  }

  def debug(str: String, params: Any*) {
    logger.debug(String.format(str, CollectionUtil.anyArray2ObjectArray(params.toArray):_*))
  }

  def error(str: String, params: Any*) {
    logger.error(String.format(str, CollectionUtil.anyArray2ObjectArray(params.toArray):_*))
  }
}
