// Stand-in for the proof system's kiv.project.Devgraph (see README, "Stand-in"): the specifications
// of a project, in the order of its devgraph file.
package kiv.project

import kiv.spec.Spec
import kivbasic.util.KIVError

/** A devgraph entry: optspec is its spec where it parsed. */
case class Devspec(specname: String, libp: Boolean, libname: String, optspec: Option[Spec])

class Devgraph(val devspecs: List[Devspec]) {
  def getokdevspecs: List[(String, Spec)] = devspecs.flatMap(devspec => devspec.optspec.map(devspec.specname -> _))

  /** An unknown name is a non-library spec. */
  def devget_spec(name: String): Devspec =
    devspecs.find(_.specname == name).getOrElse(Devspec(name, libp = false, "", None))

  def get_spec_dvg(name: String): Spec = devget_spec(name).optspec
    .getOrElse(throw new KIVError(List(s"specification $name is not in the devgraph"), None, "Devgraph error"))

  /** Every spec that name uses, directly or through others. */
  def devallusing(name: String): List[String] = {
    def using(spec: Spec): List[String] = spec.usedspecs.flatMap(used => used.specname :: using(used))
    devget_spec(name).optspec.map(using).getOrElse(Nil).distinct
  }
}
