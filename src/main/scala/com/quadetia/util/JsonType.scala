/*
 * Turns objects that mix in JsonType into nested maps and lists by reading their declared fields,
 * and rebuilds such objects from parsed JSON. On the way out, toMap reads each non-synthetic field
 * and toJsonBasic recurses into nested JsonTypes and collections before Json.toJson renders the
 * result. On the way back, a class must first be passed to register. Registration stores an
 * Objenesis instantiator under the class's canonical name and maps its sorted field names to its
 * class name. fromJson matches a JSON object's key set against those names, creates the instance
 * without running a constructor and fills each field through fromJsonEntity, which reads the
 * field's generic type to convert nested values.
 */
package com.quadetia.util

import scala.collection.mutable.HashMap
import scala.collection.mutable.SynchronizedMap
import java.io.File
import java.lang.reflect.{Type, ParameterizedType}
import org.objenesis.ObjenesisStd
import org.objenesis.instantiator.ObjectInstantiator

trait JsonType {
  /** Converts all the case class fields into a Map[String,Any] where the keys are
  * the field names and the values are the field values
  *
  * @return The case class as a map of key/values
  */
  def toMap: Map[String, Any] = {
    // Only the class's own declared fields are read, so fields inherited from a superclass are
    // left out; setAccessible lets private case class fields be read.
    val mapTuples:Array[(String, AnyRef)] = this.getClass.getDeclaredFields.map(field => {
      field.setAccessible(true)
      val fieldObj:AnyRef = field.get(this)
      (field.getName -> toJsonBasic(fieldObj))
    }).filter(mapTuple => {
      !mapTuple._1.startsWith("$") //remove all the synthetic fields
    })
    Map(mapTuples: _*)
  }

  /** Creates a Json string representing this object
  *
  * @return The json string
  */
  def toJson:String = {
    return Json.toJson(this.toMap)
  }

  /** Converts an object to its basic json representation. It will
  * recursively map any JsonTypes to a map, lists and sets to Lists
  * and the values of maps
  */
  private def toJsonBasic(obj:AnyRef):AnyRef = {
    // JsonType is tested first so a nested object becomes its own map. Sets become lists because
    // JSON has no set type, and fromJsonEntity rebuilds a Set when the target field is declared as
    // one. Type arguments in these patterns are erased, so any List, Set or Map matches whatever
    // it holds.
    obj match {
      case jsonType:JsonType => {
        return jsonType.toMap
      }
      case list:List[AnyRef] => {
        return list.map(toJsonBasic(_))
      }
      case set:scala.collection.Set[AnyRef] => {
        return set.toList.map(toJsonBasic(_))
      }
      case map:scala.collection.Map[String, AnyRef] => {
        return map.mapValues(toJsonBasic(_))
      }
      case default => {
        return default
      }
    }
  }//end toJsonBasic
}

object JsonType {
  private val objenesis = new ObjenesisStd
  /**
   * Both maps are shared across threads. instMap is keyed by canonical name; fieldHashMap is keyed
   * by the sorted concatenation of a class's field names and holds the binary class name that
   * Class.forName expects.
   */
  private val instMap = new HashMap[String, ObjectInstantiator] with SynchronizedMap[String, ObjectInstantiator]
  private val fieldHashMap = new HashMap[String, String] with SynchronizedMap[String, String]

  /**
   * The class built comes from the registered key set, not from T, which only types the result; an
   * unregistered key set throws before any object is created.
   */
  def fromJson[T](jsonMap:Map[String, Any])(implicit m:Manifest[T]):T = {
    if (isRegistered(jsonMap)) {
      return fromJsonEntity(jsonMap, m.erasure).asInstanceOf[T]
    } else {
      throw new Exception("Invalid Json")
    }
  }//end fromJson

  def fromFile[T](file:File)(implicit m:Manifest[T]):T = {
    val source = scala.io.Source.fromFile(file)
    try {
      // getLines drops line breaks, so lines are joined with nothing between them; an empty file
      // makes reduceLeft throw.
      return fromJson(source.getLines.reduceLeft(_+_))
    } finally { source.close() }
  }

  def fromStream[T](in:java.io.InputStream)(implicit m:Manifest[T]):T = {
    // The stream is not closed here, so the caller keeps ownership of it.
    return fromJson(scala.io.Source.fromInputStream(in).getLines.reduceLeft(_+_))
  }

  def fromJson[T](json:String)(implicit m:Manifest[T]):T = {
    val jsonMap:Map[String, Any] = Json.fromJson(json).asInstanceOf[Map[String, Any]]
    return fromJson[T](jsonMap)
  }

  /**
   * cl must be registered, since createObject throws otherwise, and every non-synthetic field must
   * have a key in jsonMap or the lookup throws.
   */
  private def fromJsonObject(jsonMap:Map[String, Any], cl:Class[_]):AnyRef = {
    val obj = createObject(cl)
    cl.getDeclaredFields.foreach(field => {
      field.setAccessible(true)
      val fieldName:String = field.getName
      val fieldCl:Class[_] = field.getType
      if(!fieldName.startsWith("$")) { //ignore synthetic fields
        // Collection fields pass their generic type so fromJsonEntity can reach the element type;
        // for example, a List[Int] field yields Int for each element. Other fields pass their
        // plain class.
        if(hasList(fieldCl) || hasSet(fieldCl) || hasMap(fieldCl)) {
          val genericType = field.getGenericType()
          field.set(obj, fromJsonEntity(jsonMap(fieldName), genericType))
        } else {
          field.set(obj, fromJsonEntity(jsonMap(fieldName), fieldCl))
        }
      }
    })
    return obj
  }

  private def hasJsonType(fieldCl:Class[_]):Boolean = {
    return hasInterface(fieldCl, classOf[JsonType]) || fieldCl == classOf[JsonType];
  }//end hasJsonType

  private def hasMap(fieldCl:Class[_]):Boolean= {
    return hasInterface(fieldCl, classOf[scala.collection.Map[_, _]]) || fieldCl == classOf[scala.collection.Map[_, _]];
  }

  private def hasImmutableMap(fieldCl:Class[_]):Boolean = {
    return hasInterface(fieldCl, classOf[Map[_, _]]) || fieldCl == classOf[Map[_, _]];
  }//end hasImmutableMap

  private def hasMutableMap(fieldCl:Class[_]):Boolean = {
    return hasInterface(fieldCl, classOf[scala.collection.mutable.Map[_, _]]) || fieldCl == classOf[scala.collection.mutable.Map[_, _]];
  }//end hasMutableMap

  private def hasSet(fieldCl:Class[_]):Boolean = {
    return hasInterface(fieldCl, classOf[scala.collection.Set[_]]) || fieldCl == classOf[scala.collection.Set[_]];
  }//end hasSet

  private def hasList(fieldCl:Class[_]):Boolean = {
    // List is a class rather than an interface, so for a field declared as List only the equality
    // test can match.
    return hasInterface(fieldCl, classOf[List[_]]) || fieldCl == classOf[List[_]];
  }//end hasList

  /** Checks whether otherCl is among the interfaces fieldCl implements, directly or inherited */
  private def hasInterface(fieldCl:Class[_], otherCl:Class[_]):Boolean = {
    val interfaces = getInterfaces(fieldCl).filter(c => {
      c == otherCl
    })
    return interfaces.size > 0
  }//end hasInterface

  private def getInterfaces(fieldCl:Class[_]):Seq[Class[_]] = {
    // Only interfaces are walked, including those of interfaces, not superclasses; duplicates may
    // appear, which hasInterface tolerates.
    val interfaces:Array[Class[_]] = fieldCl.getInterfaces
    // An interface with no super-interfaces ends the recursion.
    if(interfaces.size == 0) {
      return Array[Class[_]]()
    }

    var retInterfaces:Array[Class[_]] = interfaces
    for(cl <- interfaces) {
      retInterfaces = retInterfaces ++ getInterfaces(cl)
    }

    return retInterfaces
  }

  /**
   * JSON numbers arrive as Double and are narrowed to the field's numeric type; for example, 3.7
   * into an Int field becomes 3 by truncation. Strings pass through without checking cl, and a
   * Boolean aimed at a non-Boolean field throws.
   */
  private def fromJsonBasic(jsonObj:Any, cl:Class[_]):Any = {
    jsonObj match {
      case jsonString:String => return jsonString
      case jsonDouble:Double => {
        if(cl == classOf[Byte] || cl == classOf[java.lang.Byte]) {
          return jsonDouble.toByte
        } else if(cl == classOf[Short] || cl == classOf[java.lang.Short]) {
          return jsonDouble.toShort
        } else if(cl == classOf[Int] || cl == classOf[java.lang.Integer]) {
          return jsonDouble.toInt
        } else if(cl == classOf[Long] || cl == classOf[java.lang.Long]) {
          return jsonDouble.toLong
        } else if(cl == classOf[Float] || cl == classOf[java.lang.Float]) {
          return jsonDouble.toFloat
        } else if(cl == classOf[Double] || cl == classOf[java.lang.Double]) {
          return jsonDouble
        } else {
          throw new Exception(String.format("Invalid Type: %s", cl.toString))
        }
      }
      case jsonBoolean:Boolean => {
        if(cl == classOf[Boolean] || cl == classOf[java.lang.Boolean]) {
          return jsonBoolean
        } else {
          throw new Exception(String.format("Invalid Type: %s", cl.toString))
        }
      }
      case null => return null
    }
  }//end fromJsonBasic

  private def fromJsonList(jsonList:List[Any], t:java.lang.reflect.Type):List[Any] = {
    return jsonList.map(element => {
      fromJsonEntity(element, t)
    })
  }//end fromJsonList

  private def fromJsonMutableMap(jsonMap:Map[String, Any], t:java.lang.reflect.Type):scala.collection.mutable.Map[String, Any] = {
    return (scala.collection.mutable.Map[String, Any]() ++ jsonMap.mapValues(element => {
      fromJsonEntity(element, t)
    }))
  }

  private def fromJsonImmutableMap(jsonMap:Map[String, Any], t:java.lang.reflect.Type):scala.collection.immutable.Map[String, Any] = {
    return (Map[String, Any]() ++ jsonMap.mapValues(element => {
      fromJsonEntity(element, t)
    }))
  }

  /**
   * A map whose key set is registered becomes that class whatever t is; any other map or list
   * needs t to be a ParameterizedType taken from a generic field declaration.
   */
  private def fromJsonEntity(jsonAny:Any, t:java.lang.reflect.Type):Any = {
    Log.debug("fromJsonEntity=%s type=%s", jsonAny, t)
    jsonAny match {
      case jsonMap:Map[String, Any] => {
        if(isRegistered(jsonMap)) {
          return fromJsonObject(jsonMap, getRegisteredClass(jsonMap))
        } else {
          val pType:ParameterizedType = t.asInstanceOf[ParameterizedType]
          val typeArgs:Array[Type] = pType.getActualTypeArguments
          // Keys stay strings and the value type is the second type argument; for example, a
          // Map[String, Int] field holding {"a": 2.0} becomes Map("a" -> 2). Any raw type other
          // than an immutable Map gets a mutable map.
          if(hasImmutableMap(pType.getRawType.asInstanceOf[Class[_]])) {
            return fromJsonImmutableMap(jsonMap, typeArgs(1))
          } else {
            return fromJsonMutableMap(jsonMap, typeArgs(1))
          }
        }
      }
      case jsonList:List[_] => {
        val pType:ParameterizedType = t.asInstanceOf[ParameterizedType]
        val typeArgs:Array[Type] = pType.getActualTypeArguments
        // Only the exact raw types immutable List and Set are accepted; a Set is built from the
        // converted list, so duplicate elements collapse.
        if(pType.getRawType == classOf[List[_]]) {
          return fromJsonList(jsonList, typeArgs(0))
        } else if(pType.getRawType == classOf[Set[_]]) {
          return Set(fromJsonList(jsonList, typeArgs(0)): _*)
        } else {
          throw new Exception("Not valid list type " + pType.getRawType)
        }
      }
      case _ => return fromJsonBasic(jsonAny, t.asInstanceOf[Class[_]])
    }
  }

  def isRegistered(cl:Class[_]):Boolean = {
    return (instMap.contains(cl.getCanonicalName))
  }//end isRegistered

  def isRegistered(jsonMap:Map[String, Any]):Boolean = {
    val fieldsHash:String = createFieldsHash(jsonMap)
    return (fieldHashMap.contains(fieldsHash))
  }//end isRegistered

  def getRegisteredClass(jsonMap:Map[String, Any]):Class[_] = {
    val fieldsHash:String = createFieldsHash(jsonMap)
    return Class.forName(fieldHashMap(fieldsHash))
  }//end getRegisteredClass

  /**
   * Only classes listing JsonType among their own interfaces or their interfaces' parents pass.
   * The check and insert run under the class's monitor, so concurrent registrations of one class
   * store it once.
   */
  def register(cl:Class[_]) {
    if(!hasJsonType(cl)) {
      throw new Exception("Only JsonTypes can be registered")
    }

    cl.synchronized {
      val clName = cl.getCanonicalName
      if(!instMap.contains(clName)) {
        val newInst:ObjectInstantiator = objenesis.getInstantiatorOf(cl)
        instMap += (clName -> newInst)
        // Two classes with the same field names produce the same key, and the later registration
        // replaces the earlier entry.
        fieldHashMap += (createFieldsHash(cl) -> cl.getName)
      }
    }
  }

  private def createFieldsHash(cl:Class[_]):String = {
    // Sorted names are concatenated; for example, fields name and id give "idname". A class with
    // no non-synthetic fields makes reduceLeft throw.
    return cl.getDeclaredFields.map(field => field.getName).filter(fieldName => !fieldName.startsWith("$")).toList.sortWith(_.compareTo(_) < 0).reduceLeft(_ + _)
  }//end createFieldsHash

  private def createFieldsHash(jsonMap:Map[String, Any]):String = {
    // Built the same way as the class form, so a JSON object with keys name and id also yields
    // "idname"; foldLeft lets an empty map through without throwing.
    return jsonMap.keys.toList.sortWith(_.compareTo(_) < 0).foldLeft("")(_ + _)
  }//end createFieldsHash

  private def createObject(cl:Class[_]):AnyRef = {
    // Objenesis creates the instance without calling a constructor, so fields keep their default
    // values until fromJsonObject sets them.
    if(instMap.contains(cl.getCanonicalName)) {
      return instMap(cl.getCanonicalName).newInstance.asInstanceOf[AnyRef]
    } else {
      throw new Exception("Can't create obj " + cl.getCanonicalName)
    }
  }//end createObject
}
