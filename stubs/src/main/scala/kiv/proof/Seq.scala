// Stand-in for the proof system's kiv.proof.Seq (see README, "Stand-in"): a sequent and the checks
// whether it may serve as a simplifier, forward, elimination or cut rule.
package kiv.proof

import kiv.expr.Xov
import kiv.parser.{PreAp, PreExpr, PreOp, PrePolyXov, PreXov}
import kiv.signature.GlobalSig.{eq_rop, equiv_rop}

case class Seq(ant: List[PreExpr], suc: List[PreExpr]) {

  private def vars(exprs: List[PreExpr]): List[Xov] = exprs.flatMap(_.getAllPreAnyXov).map {
    case prexov: PreXov => prexov.xov
    case poly: PrePolyXov => Xov(poly.polyxovsym, poly.typ, flexiblep = false)
  }.distinct

  /** The sides of an equation or equivalence. */
  private def sides(expr: PreExpr): Option[(PreExpr, PreExpr)] = expr match {
    case PreAp(PreOp(op, _), List(l, r)) if op == eq_rop || op == equiv_rop => Some((l, r))
    case _ => None
  }

  /** (simp, rewrite, weak, illegal vars) */
  def good_as_simp_rule: (Boolean, Boolean, Boolean, List[Xov]) = {
    val (lhs, rhs) = suc match {
      case List(fma) => sides(fma).map { case (l, r) => (List(l), List(r)) }.getOrElse((List(fma), Nil))
      case _ => (Nil, Nil)
    }
    val illegal = vars(ant ::: rhs).filterNot(vars(lhs).contains)
    val simp = suc.length == 1 && illegal.isEmpty
    val rewrite = simp && ant.isEmpty && sides(suc.head).isDefined
    val weak = suc.isEmpty && ant.length == 1
    (simp, rewrite, weak, illegal)
  }

  def good_as_forward_rule: Boolean =
    ant.nonEmpty && suc.length == 1 && vars(suc).forall(vars(ant).contains)

  def good_as_elim_rule: Boolean = suc match {
    case List(PreAp(PreOp(op, _), List(l, _))) if op == eq_rop => l.isInstanceOf[PreXov] || l.isInstanceOf[PrePolyXov]
    case _ => false
  }

  def good_as_cut_rule: Boolean = ant.nonEmpty
}
