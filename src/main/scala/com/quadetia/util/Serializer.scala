/*
 * Converts values to and from JSON with json-lib; the implicit wrapper gives any value toJson, and
 * fromJson sets the type's erased class as the root class.
 */
package com.quadetia.util

import java.io._
import org.apache.commons.io.IOUtils
import net.sf.json._

object Serializer {
  implicit def serializerWrapper(any: Any) : Serializer = new Serializer(any)

  def fromJson[T](jsonStr: String)(implicit m: Manifest[T]) : T = {
    val jsonConfig = new JsonConfig
    jsonConfig.setRootClass(m.erasure)
    return JSONSerializer.toJava(JSONSerializer.toJSON(jsonStr, jsonConfig), jsonConfig).asInstanceOf[T]
  }

  def fromJson[T](in: InputStream)(implicit m: Manifest[T]) : T = {
    fromJson[T](IOUtils.toString(in))
  }
}

class Serializer(obj: Any) {
  def toJson : String = {
    JSONSerializer.toJSON(obj).toString
  }

  def toJson(out: OutputStream) = {
    // The PrintWriter is flushed but not closed, so out stays open for the caller.
    JSONSerializer.toJSON(obj).write(new PrintWriter(out)).flush()
  }
}
