// Stand-in for the proof system's kivbasic.util.KivFont (see README, "Stand-in"): the table of
// symbols that can be typed as a backslash and a name.
package kivbasic.util

case class KivChar(names: List[String], unicode: Char)

object KivFont {
  def getKivChars: List[KivChar] = List(
    KivChar(List("and"), '∧'), KivChar(List("or"), '∨'), KivChar(List("not"), '¬'),
    KivChar(List("imp"), '→'), KivChar(List("equiv"), '↔'), KivChar(List("all"), '∀'),
    KivChar(List("ex"), '∃'), KivChar(List("lambda"), 'λ'), KivChar(List("vdash"), '⊢'),
    KivChar(List("times"), '×'), KivChar(List("langle"), '⟨'), KivChar(List("rangle"), '⟩'),
    KivChar(List("neq"), '≠'), KivChar(List("le"), '≤'), KivChar(List("ge"), '≥'), KivChar(List("in"), '∈'),
    KivChar(List("alpha"), 'α'), KivChar(List("beta"), 'β'), KivChar(List("gamma"), 'γ'),
    KivChar(List("delta"), 'δ'), KivChar(List("phi"), 'φ'), KivChar(List("psi"), 'ψ'))
}
