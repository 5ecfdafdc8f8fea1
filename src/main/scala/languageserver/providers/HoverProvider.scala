/*
 * Answers hover requests for a KIVDocument: it builds the tokens, finds the one at the cursor and
 * returns its markup, or a fixed markdown placeholder when no token is there.
 */
package languageserver.providers

import languageserver.documents.KIVDocument
import languageserver.util.KIVLanguageServerException
import org.eclipse.lsp4j.{MarkupContent, Position}

object HoverProvider {
  val noHoverContent = new MarkupContent("markdown", "*No hover information available.*")
}

/**
  * A virtual document that provides hover information for KiV token in an URI.
  *
  */
trait HoverProvider { this: KIVDocument =>

  def getHoverContent(position: Position): MarkupContent = {

    buildKIVTokens()
    // Tokens still empty after buildKIVTokens means a broken document, so this throws rather than
    // reporting no hover.
    if (kivTokensPerLine.isEmpty) throw KIVLanguageServerException(
      "INTERNAL ERROR: token information of document '"+this.uri+"' was not initialized properly!")

    var matchingToken = findEntryAtPosition(position)
    if (matchingToken.isEmpty) HoverProvider.noHoverContent
    else {
      matchingToken.get.hoverContent
    }

  }

}
