package languageserver.analyzers

import kiv.expr.Xov
import kiv.parser.{PreAll, PreAp, PreEx, PreExpr, PreFl1, PreLambda, PreNumexpr, PreOp, PreSeq, PreSeqTheorem, PreTheorem, PreVl1, PreXov}
import kiv.printer.Prettyprint
import kiv.spec.Spec
import kiv.signature.GlobalSig.{imp_rop, equiv_rop,eq_rop}

/**
 * Looks for free variable in the right hand side which are not bound by the left hand side.
 */
object FreeVariables extends Analyzer {

  private def isPL(e:PreExpr) : Boolean = e match {
    case _: kiv.parser.PreXov | _: kiv.parser.PrePolyXov |
         _: kiv.parser.PreOp | _: kiv.parser.PreTupSel |
         _: kiv.parser.PreTupUpd | _: kiv.parser.PreNumint |
         _: kiv.parser.PreNumstring | _: kiv.parser.PreNumexpr =>
      true
    case PreLambda(_, _, e1) =>
      isPL(e1)
    case PreAll(_, _, e1) =>
      isPL(e1)
    case PreEx(_, _, e1) =>
      isPL(e1)
    case PreAp(e1, es) =>
      isPL(e1) && es.forall(isPL)
    case _ => false
  }

  override def checkTheorem(axiom: PreTheorem, spec: Spec): List[Analyzer.Warning] = axiom match {
    // Only sequents with exactly one succedent formula are checked. Antecedent formulas count as
    // binding, like the premise of an implication.
    case PreSeqTheorem(_, PreSeq(PreFl1(ants), PreFl1(List(expr))), _, _, _, _, _) => {

      // Axioms that are not an equation or equivalence, after at most one leading implication,
      // produce no warnings.
      val (pres, lhs, rhs) = splitEquivalence(expr) match {
        case Some(eq) => eq
        case _ => return Nil
      }

      // If either side contains a form outside isPL, the whole axiom is skipped rather than partly
      // checked.
      if(! (isPL(lhs) && isPL(rhs))){
        return Nil
      }

      // Every variable occurring anywhere on the left side, premise or antecedents counts as
      // bound, including ones bound by a binder there. For `f(x) = x + y`, only y is reported.
      val startvars = (lhs :: (pres ++ ants)).flatMap(findStartVars)

      createWarningsForFreeVariables(rhs, startvars)

    }
    case _ => Nil
  }

  /**
   * Creates a warning for each variable of the right hand side which is not bound by the left hand side.
   * [[kiv.parser.PreLambda]], [[kiv.parser.PreAll]] and [[kiv.parser.PreEx]] are the only
   * preexpressions which can bind variables; their bound variables are taken from [[kiv.parser.PreVl1]].
   * @param rightSide the right hand side of the equation
   * @param params a list of all bound variables of the left hand side
   * @return a warning for all free variables
   */
  private def createWarningsForFreeVariables(rightSide : PreExpr, params : List[Xov]) : List[Analyzer.Warning] =
  {
    val freeVars : List[PreXov] = matchFreeVariable(rightSide, params)
    // A variable occurrence with no location yields no warning. Each free occurrence is reported
    // separately, so a repeated variable gives several warnings.
    freeVars.flatMap(variable =>
      for(location <- variable.location)
        yield Analyzer.Warning(location, "variable "+Prettyprint.xpp(variable.xov) +" is not bound by left-hand side"))
  }

  private def matchFreeVariable(preExpr:PreExpr, params:List[Xov]) : List[PreXov] = preExpr match{
    case prexov : PreXov => getFreeVariable(prexov, params)
    case PreAp(expr1, exprs) =>
      matchFreeVariable(expr1, params) ++ matchFreeVariable(exprs, params)
    // A binder on the right side adds its variables only for its own body, so `lambda y. y` is not
    // flagged.
    case PreLambda(_, vl1: PreVl1, expr1) =>
      matchFreeVariable(expr1, params ++ findStartVars(vl1.patvarlist1))
    case PreAll(_, vl1: PreVl1, expr1) =>
      matchFreeVariable(expr1, params ++ findStartVars(vl1.patvarlist1))
    case PreEx(_, vl1: PreVl1, expr1) =>
      matchFreeVariable(expr1, params ++ findStartVars(vl1.patvarlist1))
    case PreNumexpr(expr1) if !(expr1 eq null) =>
      matchFreeVariable(expr1, params)
    case _ => Nil
  }

  private def matchFreeVariable(preExpressions:List[PreExpr], params:List[Xov]) : List[PreXov] = {
    preExpressions.flatMap(matchFreeVariable(_, params))
  }

  private def getFreeVariable(prexov: PreXov, params:List[Xov]) : List[PreXov] = prexov match {
    // Membership is by Xov equality, so a variable with the same name but a different type is
    // still reported.
    case k if !params.contains(k.xov) => List(prexov)
    case _ => Nil
  }
  /**
   * Finds recursively all variables on the left-hand-side
   * @param preExpr the current expression
   * @return the list of variables
   */
  private def findStartVars(preExpr: PreExpr): List[Xov] = preExpr match {
    case prexov: PreXov => prexov.xov :: Nil
    case _: PreOp => Nil  //constants such as zero, true, false, ...
    case PreAp(expr1, exprs) =>
      // binary and mixfix operators, predicates, function calls
      findStartVars(expr1) ++ findStartVars(exprs)
    case PreLambda(_, vl1: PreVl1, expr1) =>
      findStartVars(vl1.patvarlist1) ++ findStartVars(expr1)
    case PreAll(_, vl1: PreVl1, expr1) =>
      findStartVars(vl1.patvarlist1) ++ findStartVars(expr1)
    case PreEx(_, vl1: PreVl1, expr1) =>
      findStartVars(vl1.patvarlist1) ++ findStartVars(expr1)
    case PreNumexpr(expr1) =>
      findStartVars(expr1)
    case _ => Nil   // other expressions, e.g. numbers
  }

  /**
   * Maps a list of expressions to a list of all starting variables on the left hand side.
   * @param listExpressions the current expressions
   * @return the list of all starting variables
   */
  private def findStartVars(listExpressions: List[PreExpr]): List[Xov] = listExpressions flatMap findStartVars

  /**
   * Splits the equivalence into a list of preconditions, a left hand side and a right hand side.
   * @param preExpr An expression containing a precondition
   * @return A precondition as a list of expressions and an equation
   */
  private def splitPrecondition(preExpr : PreExpr) : (List[PreExpr], PreExpr) = preExpr match{
    // Only the outermost implication is split. Its first argument is the premise and its second is
    // searched for the equation.
    case PreAp(preop: PreOp, exprs) if preop.op == imp_rop => (exprs(0) :: Nil, exprs(1))
    case expr => (Nil, expr)
  }

  /**
   * Splits an equivalence into premisses, a left side and a right side.
   * @param preExpr the expression
   * @return a triple of a list of premisses, a expression for the left side and the right side
   */
  private def splitEquivalence(preExpr : PreExpr) : Option[(List[PreExpr], PreExpr, PreExpr)] = {
    val(precondition, equivalence) = splitPrecondition(preExpr)

    equivalence match{
      // Equivalences and equations are handled identically.
      case PreAp(preop: PreOp, exprs) if preop.op == equiv_rop => {
        Some( (precondition, exprs(0), exprs(1)) )
      }
      case PreAp(preop: PreOp, exprs) if preop.op == eq_rop => {
        Some( (precondition, exprs(0), exprs(1)) )
      }
      case _ => None
    }
  }
}
