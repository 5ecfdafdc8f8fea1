// Stand-in for the proof system's kivbasic.util.Primitive (see README, "Stand-in"): list helpers.
package kivbasic.util

object Primitive {
  /** The elements of l1, then those of l2 that are not yet there, each once. */
  def detunion[A](l1: List[A], l2: List[A]): List[A] = (l1 ::: l2).distinct

  /** x in front of l, unless l holds it already. */
  def adjoin[A](x: A, l: List[A]): List[A] = if (l.contains(x)) l else x :: l

  /** detunionmap[A](f)(l): the detunion of f's results over l, in order. */
  def detunionmap[A]: DetunionMap[A] = new DetunionMap[A]

  class DetunionMap[A] {
    def apply[B](f: A => List[B])(l: List[A]): List[B] = l.flatMap(f).distinct
  }
}
