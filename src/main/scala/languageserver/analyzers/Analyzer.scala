/*
 * Runs a fixed list of analyzers over a specification or over a list of theorems and concatenates
 * their warnings. Each analyzer implements the trait's two hooks, and the companion object feeds
 * it declarations and axioms, or bare theorems.
 */
package languageserver.analyzers

import languageserver.analyzers.Analyzer.Warning

import kiv.parser._
import kiv.spec.Spec
import kiv.prog.Anydeclaration
import kiv.spec._
import kivbasic.printer.Location

/**
 * Both hooks default to Nil, so an analyzer overrides only the kind of input it inspects.
 */
trait Analyzer {
  def checkTheorem(theorem: PreTheorem, spec: Spec): List[Warning] = Nil
  def checkDeclaration(declaration: Anydeclaration, spec: Spec): List[Warning] = Nil
}

object Analyzer {
  private val analyzers: List[Analyzer] = List(
    OverwrittenVariables,
    FreeVariables,
    SimplifierFlags,
    Annotations,
  )

  case class Warning(location: Location, text: String) {
    override def toString: String = text + " " + location.toString
  }

  def checkSpecification(spec: Spec, preSpec: PreSpec): List[Warning] = {
    val decls = spec match {
      // Only these spec kinds contribute declarations; any other kind still has its axioms
      // checked.
      case _: BasicSpec3 | _: GenSpec4 | _: EnrichedSpec4 | _: ASMSpec4 | _: DataASMSpec8 | _: ComplexSpec4 | _: ClassSpec1 =>
        spec.rawdecllist
      case _ => List()
    }
    val axioms = preSpec.axioms
    // Warnings are grouped by analyzer in list order, with declaration warnings before axiom
    // warnings within each.
    analyzers.flatMap(analyzer => {
      decls.flatMap(analyzer.checkDeclaration(_, spec)) ++
      axioms.flatMap(analyzer.checkTheorem(_, spec))
    })
  }

  def checkSequents(theorems: List[PreTheorem]): List[Warning] = {
    analyzers.flatMap(analyzer => {
      // There is no spec here, so checkTheorem overrides receive null and must not dereference it.
      theorems.flatMap(analyzer.checkTheorem(_, null))
    })
  }
}
