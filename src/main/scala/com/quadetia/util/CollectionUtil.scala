package com.quadetia.util

object CollectionUtil {

  //TODO need a faster way to do this
  def diff(s1: Set[Long], s2: Set[Long]): Tuple2[List[Long], List[Long]] = {
    val l1 = s1.toList
    val l2 = s2.toList
    val sIntersect = s1 & s2
    val f1 = l1.filter(!sIntersect.contains(_))
    val f2 = l2.filter(!sIntersect.contains(_))
    // First list holds values only in s1, second only in s2, in set iteration order; e.g. {1,2,3}
    // and {2,4} give (List(1,3), List(4)).
    Tuple2(f1, f2)
  }

  import scala.Predef._
  //boxes primitive values into their java.lang wrappers, Unit becomes null
  def any2Object(any:Any):AnyRef = {
    any match {
      case null | _:Unit => null
      // Values that are already references pass through unchanged.
      case x:AnyRef => x
      case x:Boolean => boolean2Boolean(x)
      case x:Byte => byte2Byte(x)
      case x:Char => char2Character(x)
      case x:Double => double2Double(x)
      case x:Long => long2Long(x)
      case x:Float => float2Float(x)
      case x:Int => int2Integer(x)
      case x:Short => short2Short(x)
    }
  }

  def anyArray2ObjectArray(anys:Array[Any]):Array[AnyRef] = anys.map(any2Object(_))

}
