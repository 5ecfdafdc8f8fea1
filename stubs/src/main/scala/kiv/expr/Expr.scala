// Stand-in for the proof system's kiv.expr package (see README, "Stand-in"): types, variables and
// operations.
package kiv.expr

import kiv.signature.Sigentry

sealed abstract class Type

/** A sort (arity 0) or type constructor. */
case class TyCo(sym: Symbol, arity: Int) extends Type with Sigentry

/** A type variable such as 'a. */
case class TyOv(sym: Symbol) extends Type with Sigentry

/** The type of a function or predicate: its argument types and its result. */
case class FunType(argtypes: List[Type], restype: Type) extends Type

case class Xov(xovsym: Symbol, typ: Type, flexiblep: Boolean) {
  def xovstring: String = xovsym.name
  def prefixsym: Symbol = Xov.prefixOf(xovsym)
  override def toString: String = xovstring
}

object Xov {
  /** The name without its trailing digits, primes and underscores: x0, x' and x_1 give x. */
  def prefixOf(sym: Symbol): Symbol = {
    val prefix = sym.name.reverse.dropWhile(c => c.isDigit || c == '\'' || c == '_').reverse
    if (prefix.isEmpty) sym else Symbol(prefix)
  }
}

case class Op(opsym: Symbol, typ: Type) extends Sigentry
