// Stand-in for the proof system's kiv.parser trees (see README, "Stand-in"): the expressions and
// programs as the parser reads them, with their source locations.
package kiv.parser

import kiv.expr.{FunType, Op, Type, TyCo, Xov}
import kiv.prog.Proc
import kiv.signature.GlobalSig.bool_type
import kivbasic.printer.{Location, SourceLocation, StringAndLocation, SymbolAndLocation}

/** An expression, a program or a part of one. */
abstract class PrePExpr {
  /** The direct parts. */
  def parts: List[PrePExpr] = Nil
  /** Where it starts in the text. */
  def startPos: Int = parts.map(_.startPos).minOption.getOrElse(0)
  protected def ownTypes: List[PreType] = Nil
  protected def ownProgTokens: List[StringAndLocation] = Nil

  /** This and all its parts, in source order. */
  private def all: List[PrePExpr] = this :: parts.sortBy(_.startPos).flatMap(_.all)

  def getAllPreAnyXov: List[PreAnyXov] = all.collect { case xov: PreAnyXov => xov }
  def getAllPreOp: List[PreOp] = all.collect { case op: PreOp => op }
  def getAllPreTypes: List[PreType] = all.flatMap(_.ownTypes)
  def getAllMetaVars: List[PreExprmv] = all.collect { case mv: PreExprmv => mv }
  def getAllPreNumint: List[PreNumint] = all.collect { case n: PreNumint => n }
  def getAllPreNumstring: List[PreNumstring] = all.collect { case s: PreNumstring => s }
  def getAllPreAnnotations: List[PreAnnotated] = all.collect { case a: PreAnnotated => a }
  def progTokens: List[StringAndLocation] = all.flatMap(_.ownProgTokens)
  def labelTokens: List[PreLabel] = Nil

  /** The procedure calls whose procedure the signature or one of the maps knows. */
  def getAllPreProc(knownProcs: Map[String, Proc]*): List[PreProc] = all.collect { case call: PreCall => call }.flatMap(call =>
    call.optproc.orElse(knownProcs.flatMap(_.get(call.procname.str)).headOption).map(PreProc(_, call.procname.loc)))
}

abstract class PreExpr extends PrePExpr {
  def typ: Type

  /** The variables that no binder inside binds. */
  def getFreePreXovs: List[PreXov] = this match {
    case xov: PreXov => List(xov)
    case binder: PreBinder => binder.body.getFreePreXovs.filterNot(xov => binder.boundXovs.contains(xov.xov))
    case _ => parts.collect { case e: PreExpr => e }.flatMap(_.getFreePreXovs)
  }
}

abstract class PreAnyXov extends PreExpr with SourceLocation {
  def xovsym: Symbol
  def prefixsym: Symbol = Xov.prefixOf(xovsym)
  def xovloc: Location = location.get
  override def startPos: Int = xovloc.position
}

/** A declared or bound variable. */
case class PreXov(xov: Xov, location: Option[Location]) extends PreAnyXov {
  def xovsym: Symbol = xov.xovsym
  def typ: Type = xov.typ
}

/** A variable known only by its name's prefix. */
case class PrePolyXov(polyxovsym: Symbol, typ: Type, location: Option[Location]) extends PreAnyXov {
  def xovsym: Symbol = polyxovsym
}

case class PreOp(op: Op, location: Option[Location]) extends PreExpr with SourceLocation {
  def opsym: Symbol = op.opsym
  def typ: Type = op.typ
  def locations: List[Location] = location.toList
  override def startPos: Int = location.map(_.position).getOrElse(0)
}

case class PreAp(fct: PreExpr, args: List[PreExpr]) extends PreExpr {
  def typ: Type = fct.typ match {
    case FunType(_, res) => res
    case _ => bool_type
  }
  override def parts: List[PrePExpr] = fct :: args
}

/** The variables that a binder binds, and the type written for them. */
sealed abstract class PreVl
case class PreVl1(patvarlist1: List[PreExpr], pretype: Option[PreType]) extends PreVl

abstract class PreBinder extends PreExpr {
  def keyword: StringAndLocation
  def vl: PreVl
  def body: PreExpr
  def boundvars: List[PreExpr] = vl match { case PreVl1(vars, _) => vars }
  def boundXovs: List[Xov] = boundvars.collect { case xov: PreXov => xov.xov }
  def typ: Type = bool_type
  override def parts: List[PrePExpr] = boundvars :+ body
  override def startPos: Int = keyword.loc.position
  override protected def ownTypes: List[PreType] = vl match { case PreVl1(_, pretype) => pretype.toList }
}

case class PreAll(keyword: StringAndLocation, vl: PreVl, body: PreExpr) extends PreBinder
case class PreEx(keyword: StringAndLocation, vl: PreVl, body: PreExpr) extends PreBinder
case class PreLambda(keyword: StringAndLocation, vl: PreVl, body: PreExpr) extends PreBinder {
  override def typ: Type = FunType(boundvars.map(_.typ), body.typ)
}

case class PreNumint(value: BigInt, _loc: Location) extends PreExpr {
  def typ: Type = TyCo(Symbol("nat"), 0)
  override def startPos: Int = _loc.position
}

case class PreNumstring(str: String, _loc: Location) extends PreExpr {
  def typ: Type = TyCo(Symbol("string"), 0)
  override def startPos: Int = _loc.position
}

/** A meta variable such as $phi. */
case class PreExprmv(nameloc: StringAndLocation) extends PreExpr {
  def typ: Type = bool_type
  override def startPos: Int = nameloc.loc.position
}

/** ⟨prog⟩ e */
case class PreDia(prog: PreProg, body: PreExpr) extends PreExpr {
  def typ: Type = bool_type
  override def parts: List[PrePExpr] = List(prog, body)
}

/** [prog] e */
case class PreBox(prog: PreProg, body: PreExpr) extends PreExpr {
  def typ: Type = bool_type
  override def parts: List[PrePExpr] = List(prog, body)
}

// Expressions that this language never produces.
case class PreNumexpr(expr: PreExpr) extends PreExpr { def typ: Type = expr.typ }
abstract class PreTupSel extends PreExpr
abstract class PreTupUpd extends PreExpr
case class PrePAp(pfct: PrePExpr, ptermlist: List[PrePExpr]) extends PrePExpr

/** A written type, with its sorts and type variables. */
case class PreType(pretycos: List[PreTyCo], pretypevars: List[PreTyOv]) {
  def pretycolocs: List[Location] = pretycos.map(_.pretycoloc)
}

case class PreTyCo(pretycosymloc: SymbolAndLocation, pretycoarity: Int) {
  def pretycosym: Symbol = pretycosymloc.sym
  def pretycoloc: Location = pretycosymloc.loc
}

case class PreTyOv(pretypevarsym: SymbolAndLocation)

/** A use of a procedure. */
case class PreProc(proc: Proc, preprocloc: Location) {
  def location: Option[Location] = Some(preprocloc)
}

case class PreLabel(token: StringAndLocation)

case class PreAssertions(assertionlist: List[PreAssertion], specNames: List[StringAndLocation],
                         alltokenlocations: List[Location]) {
  def tokenlocations: List[Location] = alltokenlocations
}

abstract class PreAssertion
