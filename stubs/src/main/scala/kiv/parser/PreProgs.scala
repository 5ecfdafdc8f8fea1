// Stand-in for the proof system's kiv.parser program trees (see README, "Stand-in").
package kiv.parser

import kiv.prog.Proc
import kivbasic.printer.StringAndLocation

abstract class PreProg extends PrePExpr

/** A program that starts with its keyword tokens. */
abstract class PreKeywordProg extends PreProg {
  def keywords: List[StringAndLocation]
  override def startPos: Int = keywords.head.loc.position
  override protected def ownProgTokens: List[StringAndLocation] = keywords
}

case class PreSkip(keywords: List[StringAndLocation]) extends PreKeywordProg
case class PreAbort(keywords: List[StringAndLocation]) extends PreKeywordProg

/** x := e; keywords holds the :=. */
case class PreParasg1(lhs: PreExpr, keywords: List[StringAndLocation], rhs: PreExpr) extends PreKeywordProg {
  override def parts: List[PrePExpr] = List(lhs, rhs)
  override def startPos: Int = lhs.startPos
}

abstract class BinaryPreProg extends PreProg {
  def prog1: PrePExpr
  def prog2: PrePExpr
  override def parts: List[PrePExpr] = List(prog1, prog2)
}

/** p1; p2 */
case class PreComp(prog1: PreProg, prog2: PreProg) extends BinaryPreProg

abstract class PreAnyIf extends PreKeywordProg {
  def prog1: PrePExpr
  def prog2: Option[PrePExpr]
}

case class PreIf(keywords: List[StringAndLocation], cond: PreExpr, prog1: PreProg, prog2: Option[PreProg]) extends PreAnyIf {
  override def parts: List[PrePExpr] = cond :: prog1 :: prog2.toList
}

abstract class PreAnyWhile extends PreKeywordProg {
  def prog: PrePExpr
}

case class PreWhile(keywords: List[StringAndLocation], cond: PreExpr, prog: PreProg) extends PreAnyWhile {
  override def parts: List[PrePExpr] = List(cond, prog)
}

sealed abstract class PreVdecl
case class PreVardecl(patvar: PreExpr, init: PreExpr) extends PreVdecl
case class PreRvardecl(patvar: PreExpr) extends PreVdecl

case class PreVdl1(patvdecllist1: List[PreVdecl])

abstract class PreAnyLet extends PreKeywordProg {
  def patvdl: PreVdl1
  def prog: PrePExpr
}

case class PreLet(keywords: List[StringAndLocation], patvdl: PreVdl1, prog: PreProg) extends PreAnyLet {
  override def parts: List[PrePExpr] = patvdl.patvdecllist1.flatMap {
    case PreVardecl(patvar, init) => List(patvar, init)
    case PreRvardecl(patvar) => List(patvar)
  } :+ prog
}

abstract class PreAnyChoose extends PreKeywordProg {
  def patchoosevl: PreVl1
  def prog: PrePExpr
  def prog2: Option[PrePExpr]
}

case class PreChoose(keywords: List[StringAndLocation], patchoosevl: PreVl1, cond: PreExpr, prog: PreProg,
                     prog2: Option[PreProg]) extends PreAnyChoose {
  override def parts: List[PrePExpr] = patchoosevl.patvarlist1 ::: cond :: prog :: prog2.toList
}

/** p#(e, ...; x, ...); optproc is the procedure where the signature knows it. */
case class PreCall(procname: StringAndLocation, optproc: Option[Proc], valargs: List[PreExpr], varargs: List[PreExpr])
  extends PreProg {
  override def parts: List[PrePExpr] = valargs ::: varargs
  override def startPos: Int = procname.loc.position
}

// Programs that this language never produces.
abstract class PrePblocked extends PreProg
abstract class PreAwait extends PreProg
abstract class PreParasgmv extends PreProg
abstract class PreProgmv extends PreProg
abstract class PreParasg3 extends PreProg
abstract class PrePrecall extends PreProg
abstract class PreBcall extends PreProg
abstract class PreExprprog extends PreProg
abstract class PreThrow extends PreProg
case class PreAnnotated(kind: Any, preexpr: Any, kind2: Any, optprog: Option[PrePExpr], assertions: PreAssertions) extends PreProg
case class PreLabeled(name: Any, ars: Any, dbind: Any, optprog: Option[PrePExpr]) extends PreProg
case class PreMatchProg(matchvar: Any, matchcases: List[PreMatchCase], kind: Any) extends PreProg
case class PreMatchCase(matchpat: PreExpr, prog3: PrePExpr, kind: Any)
case class PrePstar(expr: PrePExpr, kind: Any) extends PreProg
case class PreWhen(cond: Any, prog1: PrePExpr) extends PreProg
case class PreAtomic(kind: Any, assertopt: Any, effectopt: Any, prog1: PrePExpr) extends PreProg
case class PreIntPar(kind: Any, expr1: PrePExpr, prog1: Any, expr2: PrePExpr, prog2: Any, kind2: Any) extends PreProg
case class PreLoop(kind: Any, expr: PrePExpr, dbind: Any, kind2: Any) extends PreProg
case class PreForall(kind: Any, vars: Any, cond: Any, expr1: Any, expr2: Any, prog1: PrePExpr, kind2: Any) extends PreProg
case class PreReturnProg(kind: Any, expr: Any, prog: Any, kind2: Any) extends PreProg
case class PreReturnAsg(lhs: Any, rhs: Any) extends PreProg
case class PreTryCatch(prog: PrePExpr, ehl: PreEhl, haszvar: Any, kind: Any) extends PreProg
sealed abstract class PreEhl
case class PreEhl1(ehl: List[PreExceptionHandler]) extends PreEhl
abstract class PreEhlmv extends PreEhl
case class PreExceptionHandler(exception: Any, prog: PrePExpr)
