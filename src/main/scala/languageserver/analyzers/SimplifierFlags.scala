/*
 * Checks each "used for" flag on a sequent theorem against what the parsed sequent can serve as,
 * and warns at the flag's location when it does not fit. extractSeqFromPreseq supplies the
 * sequent. When it gives none, as with any other theorem kind, there are no warnings.
 */
package languageserver.analyzers

import kiv.parser.{PreSeq, PreSeqTheorem, PreTheorem}
import kiv.proof.Seq
import languageserver.analyzers.Analyzer.Warning
import kiv.spec.Spec

object SimplifierFlags extends Analyzer {
  override def checkTheorem(axiom: PreTheorem, spec: Spec): List[Analyzer.Warning] = {
    axiom match {
      case PreSeqTheorem(_, seq, preusedfors, _, _, _, _) =>
        extractSeqFromPreseq(seq) match {
          case Some(theoremseq) =>
            val (good_as_simp, good_as_rewrite, good_as_weak, illegal_vars) = theoremseq.good_as_simp_rule
            // Each flag and its form with a leading l share one check, e.g. f and lf; any other
            // flag produces nothing.
            preusedfors.flatMap({
              strloc =>
                val s = strloc.str
                // A simplifier flag passes if the sequent is good as a simplifier, rewrite or weak
                // rule; illegal variables are named only when there are some.
                if((s == "s" || s == "ls") && !good_as_simp && !good_as_rewrite && !good_as_weak) {
                  val warningstr = if(illegal_vars.nonEmpty) "because of illegal vars " + illegal_vars else ""
                  Some(Warning(strloc.loc, "sequent is not a valid (local) simplifier rule " + warningstr))
                } else if ((s == "f" || s == "lf") && !theoremseq.good_as_forward_rule) Some(Warning(strloc.loc, "sequent is not a valid (local) forward rule"))
                else if ((s == "e" || s == "le") && !theoremseq.good_as_elim_rule) Some(Warning(strloc.loc, "sequent is not a valid (local) elimination rule"))
                else if ((s == "c" || s == "lc") && !theoremseq.good_as_cut_rule) Some(Warning(strloc.loc, "sequent is not a valid (local) cut rule"))
                else None
            })
          case None => Nil
        }
      case _ => Nil
    }
  }

  private def extractSeqFromPreseq(preseq: PreSeq): Option[Seq] = {
    preseq.resseq match {
      // Only a resolved Seq is returned; any other result maps to None.
      case x: Seq => Some(x)
      case _ => None
    }
  }
}
