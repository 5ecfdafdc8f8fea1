/*
 * Reports each pattern variable in a choose or let that rebinds a formal parameter or a variable
 * bound further out in a declaration's program. checkDeclaration starts the walk with all formal
 * parameters. matchOverwrittenVariable dispatches on expressions, programs and applications, and
 * matchOverwrittenVariableProg descends into program constructs, adding to the list of protected
 * variables at each binder. Each hit that has a source location becomes one warning.
 */
package languageserver.analyzers

import kiv.parser._
import kiv.prog.Opdeclaration0
import kiv.prog.GeneratedOperation
import kiv.printer.Prettyprint
import languageserver.analyzers.Analyzer.Warning
import kiv.expr.Xov
import kiv.spec.Spec
import kivbasic.util.ScalaExtensions._

object OverwrittenVariables extends Analyzer {
  override def checkDeclaration(declaration: kiv.prog.Anydeclaration, spec: Spec): List[Analyzer.Warning] = {
    declaration match {
      // Generated operations are skipped, so they never produce warnings.
      case Opdeclaration0(_, name, GeneratedOperation(_), _, _) => Nil
      case _ =>
        val overwrittenVars = matchOverwrittenVariable(declaration.preprog, declaration.declprocdecl.fpl.allparams)
        // A variable without a location yields no warning.
        overwrittenVars.flatMap(variable => variable.location.map(Warning(_, s"Variable ${Prettyprint.xpp(variable.xov)} should not be overwritten")))
    }
  }

  // collects the pattern variables that rebind one of the given parameters
  private def matchOverwrittenVariable(prePExpr: PrePExpr, params: List[Xov]): List[PreXov] = {
    // Plain expressions hold no binders and give Nil. For an application, the function and each
    // argument are walked, and each element's hits are placed before those gathered so far.
    prePExpr match {
      case expr: PreExpr => Nil
      case prg: PreProg => matchOverwrittenVariableProg(prg, params)
      case pap: PrePAp => (pap.pfct::pap.ptermlist).foldLeft(List[PreXov]())({case (res, pe) => matchOverwrittenVariable(pe, params) ++ res})
    }
  }

  private def matchOverwrittenVariableProg(preProg: PreProg, params: List[Xov]): List[PreXov] = {
    preProg match {
      // Constructs with no binders and no sub-program contribute nothing.
      case _: PreSkip | _: PreAbort | _: PrePblocked | _: PreAwait => Nil
      case _: PreParasgmv => Nil
      case _: PreProgmv => Nil
      case _: PreParasg3 | _: PreParasg1 => Nil
      case _: PreCall | _: PrePrecall | _: PreBcall | _: PreExprprog | _: PreThrow => Nil
      // Bound variables that clash are reported here. Then the body and the optional second branch
      // are walked with those variables added, so a nested binder that reuses a choose variable is
      // reported as well.
      case choose: PreAnyChoose => filterList(params, choose.patchoosevl.patvarlist1) ++
        matchOverwrittenVariable(choose.prog, params ++ filterXov(choose.patchoosevl.patvarlist1)) ++
        choose.prog2.map(matchOverwrittenVariable(_, params ++ filterXov(choose.patchoosevl.patvarlist1))).getOrElse(Nil)
      case let: PreAnyLet =>
        // Both declaration forms are reduced to their pattern variable before the same check.
        filterList(params, convertToPreExprList(let.patvdl.patvdecllist1)) ++ matchOverwrittenVariable(let.prog, params ++ filterXov(convertToPreExprList(let.patvdl.patvdecllist1)))
      // Each case body is walked with the pattern's free variables added to the protected list.
      case PreMatchProg(matchvar, matchcases, _) => matchcases.flatMap({case PreMatchCase(matchpat, prog3, _) => matchOverwrittenVariable(prog3, params:::filterXov(matchpat.getFreePreXovs))})
      case PreAnnotated(kind, preexpr, kind2, optprog, _) => optprog match {
        case None => Nil
        case Some(p) => matchOverwrittenVariable(p, params)
      }
      case PreLabeled(name, ars, dbind, optprog) => optprog match {
        case None => Nil
        case Some(p) => matchOverwrittenVariable(p, params)
      }
      case PrePstar(expr, _) => matchOverwrittenVariable(expr, params)
      case PreWhen(_, prog1) => matchOverwrittenVariable(prog1, params)
      case PreAtomic(kind, assertopt, effectopt, prog1) => matchOverwrittenVariable(prog1, params)
      case binary: BinaryPreProg => matchOverwrittenVariable(binary.prog1, params) ++ matchOverwrittenVariable(binary.prog2, params)
      case PreIntPar(_, expr1, prog1, expr2, prog2, _) => matchOverwrittenVariable(expr1, params) ++ matchOverwrittenVariable(expr2, params)
      case ifProg: PreAnyIf => matchOverwrittenVariable(ifProg.prog1, params) ++ ifProg.prog2.map(matchOverwrittenVariable(_, params)).getOrElse(Nil)
      case whileProg: PreAnyWhile => matchOverwrittenVariable(whileProg.prog, params)
      case PreLoop(_, expr, dbind, _) => matchOverwrittenVariable(expr, params)
      case PreForall(_, _, _, expr1, expr2, prog1, _) => matchOverwrittenVariable(prog1, params)
      case PreReturnProg(_, _, _, _) => Nil
      case PreReturnAsg(_, _) => Nil
      // Handlers are walked only in the PreEhl1 form; PreEhlmv adds nothing.
      case PreTryCatch(prog, ehl, haszvar, _) => matchOverwrittenVariable(prog, params) ++ (ehl match {
        case PreEhl1(ehl) => ehl.flatMap(e => matchOverwrittenVariable(e.prog, params))
        case _: PreEhlmv => Nil
      })
    }
  }

  /**
   * Keeps only the variable patterns whose variable is protected; for example, params x, y and
   * pattern x, z give x.
   */
  private def filterList(params: List[Xov], patvarlist: List[PreExpr]): List[PreXov] = patvarlist.filterType[PreXov].filter({ case prexov => params.contains(prexov.xov)})
  private def convertToPreExprList(list: List[PreVdecl]): List[PreExpr] = list.map({
    case PreVardecl(patvar, _) => patvar
    case PreRvardecl(patvar) => patvar
  })
  /**
   * Non-variable patterns are dropped, so only plain variables join the protected list.
   */
  private def filterXov(patvarlist: List[PreExpr]): List[Xov] = patvarlist.filterType[PreXov].map(_.xov)
}
