// Stand-in for the proof system's kiv.module package (see README, "Stand-in").
package kiv.module

import kiv.expr.Xov
import kiv.spec.Spec

abstract class AnyModule {
  def modulespec: Spec
  def implemspec: Spec
  def exportspec: Spec
  def modulevars: List[Xov]
}

/** A module: the import spec enriched by its own sections, and the spec it exports. */
case class Module(modulespec: Spec, implemspec: Spec, exportspec: Spec) extends AnyModule {
  def modulevars: List[Xov] = modulespec.specvars
}
