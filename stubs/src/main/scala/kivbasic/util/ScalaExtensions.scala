// Stand-in for the proof system's kivbasic.util.ScalaExtensions (see README, "Stand-in").
package kivbasic.util

import scala.reflect.ClassTag

object ScalaExtensions {
  implicit class ListExtensions[A](val list: List[A]) extends AnyVal {
    /** The elements that are of type T, in order. */
    def filterType[T](implicit tag: ClassTag[T]): List[T] = list.collect { case t: T => t }
  }
}
