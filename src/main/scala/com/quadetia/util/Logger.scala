/*
 * Mixin giving SLF4J logging at four levels, each message built by String.format from a template
 * and varargs.
 */
package com.quadetia.util

import org.slf4j.LoggerFactory

trait Logger {
  /**
   * The logger is named after the runtime class of whatever object mixes this in.
   */
  val quadetiaLogger = LoggerFactory.getLogger(this.getClass)
  def warn(str: String, params: Any*) {
    // Params are spread as format arguments, so warn("%s of %d", "a", 3) logs "a of 3".
    quadetiaLogger.warn(String.format(str, CollectionUtil.anyArray2ObjectArray(params.toArray):_*))
  }

  def info(str: String, params: Any*) {
    val paramsArray = params.toArray
    // Without params the template still passes through String.format, so "%%" logs as "%".
    if(paramsArray.size > 0) {
      quadetiaLogger.info(String.format(str, CollectionUtil.anyArray2ObjectArray(paramsArray):_*))
    } else {
      quadetiaLogger.info(String.format(str))
    }
  }

  def debug(str: String, params: Any*) {
    quadetiaLogger.debug(String.format(str, CollectionUtil.anyArray2ObjectArray(params.toArray):_*))
  }

  def error(str: String, params: Any*) {
    quadetiaLogger.error(String.format(str, CollectionUtil.anyArray2ObjectArray(params.toArray):_*))
  }

}
