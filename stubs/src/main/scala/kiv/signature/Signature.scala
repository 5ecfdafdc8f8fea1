// Stand-in for the proof system's kiv.signature package (see README, "Stand-in").
package kiv.signature

import kiv.expr.{FunType, Op, TyCo, TyOv, Type, Xov}
import kiv.prog.Proc
import kivbasic.util.Primitive.detunion

/** What a signature declares: sorts, operations and procedures. */
trait Sigentry

case class Signature(sorts: List[TyCo], consts: List[Op], functs: List[Op], preds: List[Op], vars: List[Xov],
                     proclist: List[Proc]) {
  def ops: List[Op] = consts ::: functs ::: preds

  /** The type variables in the types of the operations. */
  def tyovs: List[TyOv] = ops.flatMap(op => Signature.tyovsOf(op.typ)).distinct

  def ++(other: Signature): Signature =
    Signature(detunion(sorts, other.sorts), detunion(consts, other.consts), detunion(functs, other.functs),
      detunion(preds, other.preds), detunion(vars, other.vars), detunion(proclist, other.proclist))

  def toCurrentsig: Currentsig = new Currentsig(this)

  def toCurrentsigWithKeep: Currentsig = new Currentsig(this)
}

object Signature {
  def empty_signature(): Signature = Signature(Nil, Nil, Nil, Nil, Nil, Nil)

  private def tyovsOf(typ: Type): List[TyOv] = typ match {
    case tyov: TyOv => List(tyov)
    case FunType(args, res) => (args :+ res).flatMap(tyovsOf)
    case _ => Nil
  }
}

/** The signature that expressions are read in. */
class Currentsig(val signature: Signature) {
  def toParsersig(sortAliases: List[Any]): Parsersig = new Parsersig(signature)
}

class Parsersig(val signature: Signature)

/** The built-in operations. */
object GlobalSig {
  val bool_type: TyCo = TyCo(Symbol("bool"), 0)
  private val alpha = TyOv(Symbol("'a"))
  private def connective(name: String, arity: Int) = Op(Symbol(name), FunType(List.fill(arity)(bool_type), bool_type))

  val true_op: Op = Op(Symbol("true"), bool_type)
  val false_op: Op = Op(Symbol("false"), bool_type)
  val not_op: Op = connective("¬", 1)
  val and_op: Op = connective("∧", 2)
  val or_op: Op = connective("∨", 2)
  val imp_rop: Op = connective("→", 2)
  val equiv_rop: Op = connective("↔", 2)
  val eq_rop: Op = Op(Symbol("="), FunType(List(alpha, alpha), bool_type))
}
