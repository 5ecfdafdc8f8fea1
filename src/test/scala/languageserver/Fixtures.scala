/*
 * Holds the specification texts and the project builder that the tests share. nat declares a sort,
 * a constant, a function, a procedure and a variable. list uses nat and packs into its axioms a
 * comment line, the undeclared z0, a numeral, a string, procedure calls, a comment clause and a
 * quantifier. Tests find positions by searching these texts, so editing them can move what tests
 * look for.
 */
package languageserver

/** A project whose devgraph lists nat, then list, which uses nat. */
object Fixtures {
  val nat: String =
    """specification
      |  sorts nat;
      |  constants zero : nat;
      |  functions succ : nat → nat;
      |  procedures inc#(; nat);
      |  variables n : nat;
      |end specification
      |""".stripMargin

  val list: String =
    """specification
      |  using nat;
      |  sorts elem, list;
      |  constants e : elem;
      |  functions f : elem × elem → elem;
      |            id : 'a → 'a;
      |  predicates p : elem;
      |  procedures swap#(elem; elem);
      |  variables x, y : elem;
      |  axioms
      |    // a user comment
      |    ax1 : f(x, e) = x ∧ p(z0) ∧ 1 = 1 ∧ "s" = "s";
      |    ax2 : ⟨swap#(x; y)⟩ x = y ∧ ⟨inc#(; n)⟩ succ(n) = zero comment: about swap;
      |    ax3 : ∀ k : nat. succ(k) = k ∧ id(x) = x;
      |  declarations
      |    swap#(x; y) { y := x };
      |end specification
      |""".stripMargin

  /**
   * Files are written in order, so an extra pair whose path repeats a default one replaces that
   * file's text.
   */
  def project(extra: (String, String)*): TestSession = new TestSession(Seq(
    "devgraph" -> "nat\nlist\n", "specs/nat/specification" -> nat, "specs/list/specification" -> list) ++ extra: _*)

  val listSpec = "specs/list/specification"
}
