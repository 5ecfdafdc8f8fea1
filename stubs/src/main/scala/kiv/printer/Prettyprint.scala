// Stand-in for the proof system's kiv.printer package (see README, "Stand-in").
package kiv.printer

import kiv.expr.{FunType, TyCo, TyOv, Type, Xov}
import kiv.prog.Proctype

object Prettyprint {
  /** Prints a type as elem × elem → elem, a procedure type as (elem; elem), a variable as its name. */
  def xpp(obj: Any): String = obj match {
    case TyCo(sym, _) => sym.name
    case TyOv(sym) => sym.name
    case FunType(Nil, res) => xpp(res)
    case FunType(args, res) => args.map(argpp).mkString(" × ") + " → " + xpp(res)
    case Proctype(vals, vars) => "(" + vals.map(xpp).mkString(", ") + "; " + vars.map(xpp).mkString(", ") + ")"
    case xov: Xov => xov.xovstring
    case other => String.valueOf(other)
  }

  private def argpp(typ: Type): String = typ match {
    case _: FunType => "(" + xpp(typ) + ")"
    case _ => xpp(typ)
  }
}
