/*
 * Checks the capabilities the server announces in initialize and backslash completion, each in a
 * fresh TestSession with no devgraph.
 */
package languageserver

import org.eclipse.lsp4j.{Position, TextDocumentSyncKind}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import scala.jdk.CollectionConverters._

class LanguageServerTest {
  @Test def initializeListsTheCapabilities(): Unit = {
    val capabilities = new TestSession().capabilities
    assertEquals(TextDocumentSyncKind.Full, capabilities.getTextDocumentSync.getLeft)
    assertTrue(capabilities.getHoverProvider.getLeft)
    assertTrue(capabilities.getDefinitionProvider.getLeft)
    assertTrue(capabilities.getDocumentHighlightProvider.getLeft)
    assertEquals(List("\\"), capabilities.getCompletionProvider.getTriggerCharacters.asScala.toList)
    val semanticTokens = capabilities.getSemanticTokensProvider
    assertTrue(semanticTokens.getFull.getLeft)
    // The expected order is SemanticTokenTypes' declaration order, since the legend is built from
    // it.
    assertEquals(List("keyword", "theorem", "specification", "sort", "typevar", "variable", "undeclaredVariable",
      "metaVariable", "op", "string", "numeral", "program", "procedure", "comment", "annotation", "label", "name"),
      semanticTokens.getLegend.getTokenTypes.asScala.toList)
  }

  @Test def completionReplacesTheTypedNameBySymbol(): Unit = {
    val session = new TestSession("specs/u/specification" -> "specification\n  axioms a : x \\al\nend specification\n")
    session.open("specs/u/specification")
    // With the cursor at (1, 18), right after "\al", the edit must replace columns 15 to 18, that
    // is "\al", with the symbol α.
    val items = session.completion("specs/u/specification", new Position(1, 18))
    val alpha = items.find(_.getLabel == "\\alpha").get
    val edit = alpha.getTextEdit.getLeft
    assertEquals("α", edit.getNewText)
    assertEquals(new Position(1, 15), edit.getRange.getStart)
    assertEquals(new Position(1, 18), edit.getRange.getEnd)
    assertTrue(items.forall(_.getLabel.startsWith("\\al")))
    assertEquals(Nil, session.completion("specs/u/specification", new Position(0, 13)))
  }
}
