// Stand-in for the proof system's kiv.spec package (see README, "Stand-in"): specifications.
package kiv.spec

import kiv.expr.{Op, TyCo, TyOv, Xov}
import kiv.prog.{Anydeclaration, Proc}
import kiv.signature.Signature

abstract class Spec {
  def specname: String
  /** The spec's own signature, without that of the specs it uses. */
  def ownsignature: Signature
  def usedspecs: List[Spec]
  def top_decls: List[Anydeclaration]

  def specsignature: Signature = usedspecs.map(_.specsignature).foldLeft(ownsignature)(_ ++ _)
  def specvars: List[Xov] = specsignature.vars
  def rawdecllist: List[Anydeclaration] = top_decls

  def top_spec_symbols(): TopSpecSymbols = {
    val sig = ownsignature
    TopSpecSymbols(sig.sorts, sig.tyovs, sig.consts, sig.functs, sig.preds, sig.vars, sig.proclist, Nil, Nil)
  }
}

case class TopSpecSymbols(sorts: List[TyCo], tyovs: List[TyOv], consts: List[Op], functs: List[Op], preds: List[Op],
                          vars: List[Xov], procs: List[Proc], pfcts: List[Op], pprds: List[Op])

/** A specification that uses no other. */
class BasicSpec3(val specname: String, val ownsignature: Signature, val top_decls: List[Anydeclaration]) extends Spec {
  def usedspecs: List[Spec] = Nil
}

/** A specification that enriches the specs it uses. */
class EnrichedSpec4(val specname: String, val usedspecs: List[Spec], val ownsignature: Signature,
                    val top_decls: List[Anydeclaration]) extends Spec

// Kinds of specification that this language never produces.
abstract class GenSpec4 extends Spec
abstract class ASMSpec4 extends Spec
abstract class DataASMSpec8 extends Spec
abstract class ComplexSpec4 extends Spec
abstract class ClassSpec1 extends Spec
abstract class OOSpec extends Spec { def name: Symbol }
abstract class ReducedDataASMSpec extends Spec { def reduceddataasm: DataASM }
abstract class DataASMRenamingSpec extends Spec { def renamedASM: DataASM }
abstract class InstantiatedSpec5 extends Spec { def mapping: Mapping }

case class DataASM(name: Symbol)
case class Mapping(symmaplist: List[Symmap])
abstract class Symmap
case class Procmap(proc: Proc) extends Symmap
