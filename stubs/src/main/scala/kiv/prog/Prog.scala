// Stand-in for the proof system's kiv.prog package (see README, "Stand-in"): procedures and their
// declarations.
package kiv.prog

import kiv.expr.{Type, Xov}
import kiv.parser.{PrePExpr, PreProg}
import kiv.signature.Sigentry

/** A procedure's value and var parameter sorts. */
case class Proctype(valtypes: List[Type], vartypes: List[Type])

case class Proc(procsym: Symbol, proctype: Proctype) extends Sigentry

/** The formal parameters of a declaration. */
case class Fpl(valparams: List[Xov], varparams: List[Xov]) {
  def allparams: List[Xov] = valparams ::: varparams
}

/** A declared procedure, its parameters and all variables of the declaration. */
case class Procdecl(proc: Proc, fpl: Fpl, allvars: List[Xov])

abstract class Anydeclaration {
  def declname: String
  def declprocdecl: Procdecl
  def preprog: PrePExpr
}

case class Procdeclaration(declname: String, declprocdecl: Procdecl, preprog: PreProg) extends Anydeclaration

/** Operation declarations; this language has none. */
abstract case class Opdeclaration0(declop: Any, name: String, kind: Any, declprog: Any, comment: Any) extends Anydeclaration

case class GeneratedOperation(op: Any)
