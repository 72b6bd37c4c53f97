package com.quadetia.util

import scala.util.parsing.json.{JSON, JSONArray, JSONFormat, JSONObject}

object Json {
  /** Parses JSON text: objects become Map[String, Any], arrays List, numbers Double */
  def fromJson(json: String): Any = {
    JSON.parseFull(json) match {
      case Some(parsed) => parsed
      case None => throw new Exception("Invalid Json: " + json)
    }
  }

  /** Returns the JSON text of nested maps, lists, strings, numbers, booleans and null */
  def toJson(obj: Any): String = {
    obj match {
      case null => "null"
      case map: scala.collection.Map[_, _] => JSONObject(map.map(entry => (entry._1.toString, entry._2)).toMap).toString(toJson)
      case list: List[_] => JSONArray(list).toString(toJson)
      case default => JSONFormat.defaultFormatter(default)
    }
  }
}
