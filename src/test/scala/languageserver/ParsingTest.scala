/*
 * Tests parsing, diagnostics, hover, highlights and semantic tokens against the fixture project.
 * Each case opens files in a fresh TestSession and reads the diagnostics the server published to
 * the recording client; the last list published for a file is what the client would show.
 * Positions come from searching the file on disk, so tests that edit a text either write it to
 * disk first or compare only the line, or columns they compute themselves from the edited text.
 */
package languageserver

import languageserver.Fixtures._
import org.eclipse.lsp4j.{DiagnosticSeverity, Position, Range}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ParsingTest {
  private def errors(session: TestSession, path: String) =
    // Keeps errors only, since analyzer warnings are published in the same list.
    session.diagnostics(path).filter(_.getSeverity == DiagnosticSeverity.Error)

  /**
   * Passes if some diagnostic's message starts with text and its range starts at the n-th
   * occurrence of word in the file on disk.
   */
  private def warningAt(session: TestSession, path: String, text: String, word: String, n: Int = 0): Unit = {
    val start = session.find(path, word, n)
    assertTrue(session.diagnostics(path).exists(d => d.getMessage.startsWith(text) && d.getRange.getStart == start),
      s"no warning '$text' at $start in ${session.diagnostics(path)}")
  }

  @Test def syntaxErrorIsPublishedUntilFixed(): Unit = {
    val session = project()
    val broken = list.replace("f(x, e) = x", "f(x, ) = x")
    session.open(listSpec, broken)
    // The pattern demands exactly one error; any other count fails with a MatchError.
    val List(error) = errors(session, listSpec)
    assertTrue(error.getMessage.endsWith("(Parser error)"), error.getMessage)
    // The edited text is opened but not written, so find searches the original text; "f(x," still
    // lies on the same line there.
    assertEquals(session.find(listSpec, "f(x,") .getLine, error.getRange.getStart.getLine)
    assertEquals(broken.split("\n")(11).indexOf(") = x"), error.getRange.getStart.getCharacter)
    // Clearing the record makes the next published list the one that answers the change, not the
    // old error.
    session.client.diagnostics.clear()
    session.change(listSpec, list)
    assertEquals(Nil, errors(session, listSpec))
  }

  @Test def hoverShowsSymbolsWithTheirTypes(): Unit = {
    val session = project()
    session.open(listSpec)
    assertEquals("**Variable** &nbsp; x : elem", session.hover(listSpec, "x, e"))
    assertEquals("**Operation** &nbsp; f : elem × elem → elem", session.hover(listSpec, "f(x"))
    // At the declaration "f :" the expected text carries a trailing space that the hover on a use
    // at "f(x" does not.
    assertEquals("**Operation** &nbsp; f : elem × elem → elem ", session.hover(listSpec, "f :"))
    // Occurrence 1 of "elem" is the one in "e : elem", a use of the sort.
    assertEquals("**Sort** &nbsp; elem", session.hover(listSpec, "elem", 1))
    assertEquals("**Typevar** &nbsp; 'a", session.hover(listSpec, "'a"))
    assertEquals("**Procedure** &nbsp; swap# (elem; elem)", session.hover(listSpec, "swap#", 1))
    assertEquals("**Specification** &nbsp; nat", session.hover(listSpec, "nat"))
    // The undeclared z0 is still shown as a variable, typed with the type variable 'a.
    assertEquals("**Variable** &nbsp; z0 : 'a", session.hover(listSpec, "z0"))
    // A keyword gets the fixed fallback text.
    assertEquals("*No hover information available.*", session.hover(listSpec, "axioms"))
  }

  @Test def highlightFindsEveryOccurrenceOfAVariable(): Unit = {
    val session = project()
    session.open(listSpec)
    // "y)⟩" is y in the swap call of ax2; the other expected spots are the y after "x =" in ax2
    // and both y in the declaration body.
    val start = session.find(listSpec, "y)⟩")
    val expected = List("y)⟩", "y ∧", "y) {", "y :=").map(session.find(listSpec, _))
    // The declaration in the variables line is not among the highlights; results are sorted by
    // position because their order is not asserted.
    assertEquals(expected, session.highlights(listSpec, "y ∧").map(_.getStart).sortBy(p => (p.getLine, p.getCharacter)))
    // Each highlight covers exactly the one character of y.
    assertEquals(new Range(start, new Position(start.getLine, start.getCharacter + 1)), session.highlights(listSpec, "y)⟩").head)
    assertEquals(Nil, session.highlights(listSpec, "axioms"))
  }

  @Test def semanticTokensClassifyTheSpecification(): Unit = {
    val session = project()
    session.open(listSpec)
    val tokens = session.tokens(listSpec)
    // contains checks only that each pair occurs somewhere, not the order or the number of times.
    for (expected <- List("specification" -> "keyword", "using" -> "keyword", "ax1" -> "theorem", "nat" -> "specification",
      "elem" -> "sort", "'a" -> "typevar", "x" -> "variable", "z0" -> "undeclaredVariable", "f" -> "op", "=" -> "op",
      "1" -> "numeral", "\"s\"" -> "string", ":=" -> "program", "swap#" -> "procedure", "inc#" -> "procedure",
      "// a user comment" -> "comment", "comment: about swap;" -> "comment"))
      assertTrue(tokens.contains(expected), s"$expected missing in $tokens")
  }

  @Test def analyzersWarnAtTheOffendingToken(): Unit = {
    val session = project()
    // The edit rebinds x in the body of swap, adds fv with y free only on the right, and adds sf
    // with a "used for : s" clause.
    val text = list.replace("y := x", "let x = y in skip")
      .replace("  declarations", "    fv : f(x, e) = y;\n    sf : x = y ⊢ p(z) used for : s;\n  declarations")
    // Written to disk so that find searches the edited text.
    session.write(listSpec, text)
    session.open(listSpec)
    warningAt(session, listSpec, "variable y is not bound by left-hand side", "y;")
    warningAt(session, listSpec, "Variable x should not be overwritten", "x = y in")
    warningAt(session, listSpec, "sequent is not a valid (local) simplifier rule because of illegal vars List(x, y)", "s;")
    // Every expected finding is a warning, so the error list stays empty.
    assertEquals(Nil, errors(session, listSpec))
  }

  @Test def analyzerRulesFollowTheSequentsShape(): Unit = {
    val lemmas = "lemmas\n  l1 : x = y used for : e, f, c;\n  l2 : p(y) → f(x, e) = y;\n  l3 : f(x, e) = x ⊢ x = y used for : ls, lf;\n"
    val session = project("specs/list/sequents" -> lemmas)
    session.open(listSpec)
    session.open("specs/list/sequents")
    // Diagnostics are compared as a whole list in published order, so the order of the analyzer's
    // messages matters.
    val messages = session.diagnostics("specs/list/sequents").map(d => (d.getMessage, d.getRange.getStart))
    val path = "specs/list/sequents"
    // l2's premise binds y, and l1 is a valid elimination rule: neither warns.
    assertEquals(List(
      ("variable y is not bound by left-hand side", session.find(path, "y used")),
      ("variable y is not bound by left-hand side", session.find(path, "y used", 1)),
      ("sequent is not a valid (local) forward rule", session.find(path, "f,")),
      ("sequent is not a valid (local) cut rule", session.find(path, "c;")),
      ("sequent is not a valid (local) simplifier rule because of illegal vars List(y)", session.find(path, "ls")),
      ("sequent is not a valid (local) forward rule", session.find(path, "lf"))),
      messages)
  }

  @Test def signatureAndTypeErrorsCarryTheirLocation(): Unit = {
    // Each tuple gives the text to replace, its replacement, the word where the error must start
    // and the suffix of its message.
    for ((from, to, word, kind) <- List(
      ("x, y : elem", "x, y : elem2", "elem2", "(Signature error)"),
      ("using nat", "using nat, sets", "sets", "(Signature error)"),
      ("f(x, e) = x", "f(x, e, e) = x", "f(x", "(Type error)"))) {
      // A fresh session per case, since each case writes a different list text.
      val session = project()
      val text = list.replace(from, to)
      session.write(listSpec, text)
      session.open(listSpec)
      val List(error) = errors(session, listSpec)
      assertTrue(error.getMessage.endsWith(kind), error.getMessage)
      assertEquals(session.find(listSpec, word), error.getRange.getStart)
    }
  }

  @Test def sequentsAndPatternsParseInTheSpecsSignature(): Unit = {
    val session = project(
      "specs/list/sequents" -> "lemmas\n  l : ⟨swap#(x; y)⟩ x = y ⊢ p(e);\n",
      "specs/list/patterns" -> "patterns\n  pattern pt from list : $phi ⊢ $phi comment: any formula;\n")
    session.open("specs/list/sequents")
    session.open("specs/list/patterns")
    assertEquals("**Variable** &nbsp; x : elem", session.hover("specs/list/sequents", "x;"))
    // p, declared as "p : elem", is shown with the result type bool.
    assertEquals("**Operation** &nbsp; p : elem → bool", session.hover("specs/list/sequents", "p("))
    assertEquals("**Procedure** &nbsp; swap# (elem; elem)", session.hover("specs/list/sequents", "swap#"))
    val tokens = session.tokens("specs/list/patterns")
    assertTrue(tokens.contains("$phi" -> "metaVariable"), tokens.toString)
    assertTrue(tokens.contains("pattern" -> "keyword") && tokens.contains("pt" -> "theorem"), tokens.toString)
  }

  @Test def moduleParsesInItsImportSignature(): Unit = {
    // The module exports list and imports nat, and its procedure body uses succ and n from nat.
    val module = "module\n  export list;\n  import nat;\n  sorts stack;\n  procedures push#(nat; stack);\n" +
      "  variables st : stack;\n  declarations\n    push#(n; st) { n := succ(n) };\nend module\n"
    val session = project("specs/stack/module" -> module)
    session.open("specs/stack/module")
    // No errors shows the body was checked against the imported signature, where succ and n are
    // known.
    assertEquals(Nil, errors(session, "specs/stack/module"))
    // Occurrence 1 of "push#" is the one in the declarations section.
    assertEquals("**Procedure** &nbsp; push# (nat; stack)", session.hover("specs/stack/module", "push#", 1))
    val tokens = session.tokens("specs/stack/module")
    // list in the export line is classed as a specification name and stack as a sort.
    assertTrue(tokens.contains("stack" -> "sort") && tokens.contains("list" -> "specification"), tokens.toString)
  }
}
