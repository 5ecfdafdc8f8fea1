/*
 * Gathers the annotation assertions of theorems and of declarations' programs and hands each list
 * to one collector, together with a warning builder that names the source item. Theorem and
 * declaration warnings share one message and differ only in the kind word and the name they carry.
 */
package languageserver.analyzers

import languageserver.analyzers.Analyzer.Warning
import languageserver.util.AssertionExtractor

import kiv.parser._
import kiv.spec.Spec
import kiv.prog.Anydeclaration
import kivbasic.printer.Location

object Annotations extends Analyzer {
  private def makeUniversalScopeTheoremWarning(location: Location, name: String): Warning = {
    makeUniversalScopeWarning(location, "theorem", name)
  }

  private def makeUniversalScopeDeclWarning(location: Location, name: String): Warning = {
    makeUniversalScopeWarning(location, "declaration", name)
  }

  private def makeUniversalScopeWarning(location: Location, typname: String, name: String): Warning = {
    Warning(location, s"Annotation in $typname '$name' is defined for global application but has no specification/instance of used contract given. This can result in failing annotation rule applications in client units.")
  }

  private def getUniversalScopeWarnings(assertions: List[PreAssertion], mkWarning: Location => Warning): List[Warning] = {
    assertions.flatMap(assertion => {
      // no assertion currently yields a warning
      List()
    })
  }

  override def checkTheorem(theorem: PreTheorem, spec: Spec): List[Warning] = {
    val assertions = AssertionExtractor.getAllAssertionsFromTheorem(theorem)
    // The builder is partially applied with the theorem's name, so only the location is filled in
    // per assertion.
    getUniversalScopeWarnings(assertions, makeUniversalScopeTheoremWarning(_, theorem.theoremname.str))
  }

  override def checkDeclaration(declaration: Anydeclaration, spec: Spec): List[Warning] = {
    val preProg = declaration.preprog match {
      // A declaration without a program has no annotations to inspect, so it yields no warnings.
      case null => return List()
      case p => p
    }
    // The assertions of all annotations are flattened into one list, in annotation order.
    val assertions = preProg.getAllPreAnnotations.flatMap(an => an.assertions.assertionlist)
    getUniversalScopeWarnings(assertions, makeUniversalScopeDeclWarning(_, declaration.declname))
  }
}
