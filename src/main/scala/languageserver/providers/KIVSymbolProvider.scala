package languageserver.providers

import java.util

import kivbasic.util.KivFont
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j._

/**
 * Provides KIV symbols (KIV strings representing unicode mathematical symbols and greek characters).
 */
object KIVSymbolProvider {

  /** Toggles debug mode. */
  var debug: Boolean = false

  /** Marks the beginning of a KIV string representing a Unicode character (e.g. \or -> ∨). */
  private val TRIGGER_CHAR: Char = '\\'

  /** Separates other tokens from a trigger. */
  private val SEPARATOR_REGEX: String = """[\t\r\n.,;: ]"""

  /** Maps [[String]]s to the corresponding Unicode symbols. */
  private val unicodeSymbols: Map[String, String] = {
    // Null entries and entries without names are skipped. If two chars share a name, toMap keeps
    // the later one, so each key maps to exactly one symbol.
    KivFont.getKivChars
      .withFilter(kc => kc != null && kc.names != null)
      .flatMap(kc => kc.names
        .map(key => (key, kc.unicode.toString))
      ).toMap
  }

  /**
   * Computes symbol completion items for a specific position
   * in the Document represented by the given [[KIVDocument]].
   *
   * @param position The position in the document for which completion items are to be produced.
   * @param kivDoc The [[KIVDocument]] to complete in.
   * @return A list of [[CompletionItem]]s.
   */
  def getKIVSymbolCompletionItems(position: Position, kivDoc: KIVDocument): util.ArrayList[CompletionItem] = {
    try {
      val lineNo: Int = position.getLine
      val linePos: Int = position.getCharacter
      val line: String = kivDoc.getLine(position.getLine)
      // The limit -1 keeps trailing empty strings. For "a " at position 2 the last piece is "",
      // not "a", so a cursor right after a separator finds no trigger. For "x \al" at 5 it is
      // "\al".
      val textToComplete: String = line.substring(0, linePos).split(SEPARATOR_REGEX, -1).last
      debug("COMPLETION REQUEST for line " + lineNo + ", position " + linePos + " - text to complete: " + textToComplete)

      if(!textToComplete.contains(TRIGGER_CHAR)) {
        debug("No result for COMPLETION REQUEST!")
        return new util.ArrayList[CompletionItem]
      }

      // The search starts at linePos - 1 so a backslash right at the cursor counts. The piece
      // above contains the trigger, so the result lies inside the current token and is never -1.
      // For "x \al" at 5 this gives 2 and the prefix "al".
      val triggerCharPos: Int = line.lastIndexOf(TRIGGER_CHAR, linePos - 1)
      val matchingPrefix: String = line.substring(triggerCharPos + 1, linePos)
      debug("Matching prefix: " + matchingPrefix)

      // The range starts at the backslash, so accepting an item replaces the backslash as well as
      // the typed prefix.
      val insertionStartPos = new Position(lineNo, triggerCharPos)
      val insertionRange = new Range(insertionStartPos,position)

      val completionItems = new util.ArrayList[CompletionItem]
      // A bare "\" gives an empty prefix, which every key starts with, so all symbols are offered.
      // Map iteration order is unspecified, so item order is not stable.
      for((key, value) <- unicodeSymbols) {
        if(key.startsWith(matchingPrefix)) {
          debug(s"Found matching key '$key' with symbol '$value'.'")
          addKIVSymbolCompletionItem(completionItems, insertionRange, key, value)
        }
      }

      // Add a placeholder item when no symbol matches
      if(completionItems.isEmpty) {
        // The filter text is the typed prefix so client-side filtering keeps this item visible.
        // Accepting it inserts a single space.
        val dummy = new CompletionItem("No suggestion")
        dummy.setKind(CompletionItemKind.Text)
        dummy.setFilterText(matchingPrefix)
        dummy.setInsertText(" ")
        dummy.setInsertTextFormat(InsertTextFormat.PlainText)
        completionItems.add(dummy)
      }
      completionItems

    } catch {
      // Any failure, including a line index outside the document, yields an empty list instead of
      // a failed request.
      case e: Throwable =>
        KIVLanguageServer.logErrorMessage("Error in SymbolProvider for file '" + kivDoc.file.getAbsolutePath + "': ")
        KIVLanguageServer.logErrorMessage(e.toString)
        new util.ArrayList[CompletionItem]
    }
  }

  /**
   * Helper method to add a [[CompletionItem]] with a TextEdit to the list.
   *
   * @param completionItems List of completion items.
   * @param insertionRange The range of the inserted text
   * @param matchingKey A string representing a unicode symbol (e.g. "or" for ∨, "alpha" for α).
   * @param kivSymbol The Unicode encoding of the Symbol.
   */
  private def addKIVSymbolCompletionItem(completionItems: util.ArrayList[CompletionItem],
                                         insertionRange: Range,
                                         matchingKey: String,
                                         kivSymbol: String): Unit = {

    // The label keeps the backslash so it matches the typed text, while the edit inserts only the
    // Unicode symbol.
    val completionItem = new CompletionItem("\\" + matchingKey)
    completionItem.setDetail("KIV symbol '" + kivSymbol + "'")
    completionItem.setKind(CompletionItemKind.Operator)
    val textEdit = new TextEdit(insertionRange, kivSymbol)
    val completionEdit = Either.forLeft[TextEdit, InsertReplaceEdit](textEdit)
    completionItem.setTextEdit(completionEdit)
    completionItems.add(completionItem)
  }

  /**
   * Messages are logged only while debug is set, though callers still build the string.
   */
  private def debug(msg: String): Unit = if(debug) KIVLanguageServer.logInfoMessage(msg)
}
