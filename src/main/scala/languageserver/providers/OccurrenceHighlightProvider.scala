/*
 * Finds every token in a document that is an occurrence of the token at a given position and
 * returns their ranges as highlights. Mixed into a KIVDocument, it first rebuilds the document's
 * token table, then finds the token under the position. It then scans every line's tokens and
 * compares each one with that token through isOccurrenceOf.
 */
package languageserver.providers

import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import languageserver.util.KIVLanguageServerException
import org.eclipse.lsp4j.{DocumentHighlight, Position, Range}

import java.util
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters.SeqHasAsJava

/**
 * Provides occurrences of the word under cursor.
 */
trait OccurrenceHighlightProvider {
  // The self-type gives access to the document's file, uri, token table and findEntryAtPosition,
  // so the trait can only be mixed into a KIVDocument.
  this: KIVDocument =>
  def findOccurrences(position: Position): util.List[DocumentHighlight] = {
    // The tokens must be built before the table is read; an unset table afterwards is thrown
    // outside the try, so callers get the exception rather than an empty list.
    buildKIVTokens()
    if (kivTokensPerLine.isEmpty) {
      KIVLanguageServer.logErrorMessage("Token information for file '" + file.getAbsolutePath + "' not properly initialized ")
      throw KIVLanguageServerException("INTERNAL ERROR: token information of document '" + uri + "' was not initialized properly!")
    }
    val occurrenceHighlights = new ListBuffer[DocumentHighlight]
    try {

      // get line of tokens
      val tokenLine: Int = position.getLine

      // A line with no entry in the table yields no highlights before any token lookup is tried.
      val lineTokens = kivTokensPerLine.get.get(tokenLine)
      if (lineTokens.isEmpty) {
        return new util.ArrayList[DocumentHighlight]()
      }

      val matchingToken = findEntryAtPosition(position)

      // if no token was found at the specified document coordinates, no occurrences can be highlighted
      if (matchingToken.isEmpty) {
        return new util.ArrayList[DocumentHighlight]()
      }

      val theSearchToken = matchingToken.get
      // find all occurrences of the identifier represented by theSearchToken in the current document
      for ((_, lineTokens) <- kivTokensPerLine.get) {
        for (token <- lineTokens) {
          if (token.isOccurrenceOf(theSearchToken)) {
            val occurrenceLocation = token.location
            val highlightingStartPos: Position = new Position(occurrenceLocation.line, occurrenceLocation.column)
            // The end column is the start column plus the length, so column 4 with length 3 gives
            // columns 4 to 7, always on the token's start line.
            val highlightingEndPos: Position = new Position(occurrenceLocation.line, occurrenceLocation.column + occurrenceLocation.length)
            val highlightingRange: Range = new Range(highlightingStartPos, highlightingEndPos)
            occurrenceHighlights += new DocumentHighlight(highlightingRange)
          }
        }
      }

      occurrenceHighlights.toList.asJava
    } catch {
      // Any Throwable during the scan is logged and turned into an empty result.
      case e: Throwable =>
        KIVLanguageServer.logErrorMessage("Error computing token information for file '" + file.getAbsolutePath + "' :")
        KIVLanguageServer.logErrorMessage(e.toString)
        new util.ArrayList[DocumentHighlight]
    }
  }
}
