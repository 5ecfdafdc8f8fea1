/*
 * Declares one abstract location provider per semantic token category and turns their results into
 * SemanticToken values for the whole document. semanticTokensOfDocument pairs each provider with
 * its SemanticTokenTypes value and concatenates the converted lists in the order given. The result
 * is therefore grouped by category, not sorted by position in the text.
 */
package languageserver.semantictokens

import kivbasic.printer.Location
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument

trait SemantikTokenInformation {
  this: KIVDocument =>

  protected def keywordTokens: List[Location]

  protected def theoremNameTokens: List[Location]

  protected def specNameTokens: List[Location]

  protected def sortTokens: List[Location]

  protected def typevarTokens: List[Location]

  protected def variableTokens: List[Location]

  protected def undeclaredVariableTokens: List[Location]

  protected def metaVariableTokens: List[Location]

  protected def opTokens: List[Location]

  protected def stringTokens: List[Location]

  protected def numeralTokens: List[Location]

  protected def progTokens: List[Location]

  protected def procTokens: List[Location]

  protected def commentTokens: List[Location]

  protected def annotationTokens: List[Location]

  protected def labelTokens: List[Location]

  protected def nameTokens: List[Location]

  def semanticTokensOfDocument: List[SemanticToken] = {
    // Adding a category needs both a new abstract provider above and an entry here. The order of
    // this list fixes the order of the categories in the result.
    val tokenLocs = List(
      (keywordTokens, SemanticTokenTypes.KEYWORD),
      (theoremNameTokens, SemanticTokenTypes.THEOREM),
      (specNameTokens, SemanticTokenTypes.SPECIFICATION),
      (sortTokens, SemanticTokenTypes.SORT),
      (typevarTokens, SemanticTokenTypes.TYPEVAR),
      (variableTokens, SemanticTokenTypes.VARIABLE),
      (undeclaredVariableTokens, SemanticTokenTypes.UNDECLARED_VARIABLE),
      (metaVariableTokens, SemanticTokenTypes.META_VARIABLE),
      (opTokens, SemanticTokenTypes.OP),
      (stringTokens, SemanticTokenTypes.STRING),
      (numeralTokens, SemanticTokenTypes.NUMERAL),
      (progTokens, SemanticTokenTypes.PROGRAM),
      (procTokens, SemanticTokenTypes.PROCEDURE),
      (commentTokens, SemanticTokenTypes.COMMENT),
      (annotationTokens, SemanticTokenTypes.ANNOTATION),
      (labelTokens, SemanticTokenTypes.LABEL),
      (nameTokens, SemanticTokenTypes.NAME)
    )

    tokenLocs.flatMap({
      case (tokLocs, tokType) => convertToTokens(tokLocs, tokType)
    })
  }

  /**
   * Converts the locations of one category. flatMap over Option drops every rejected location
   * while keeping the order of the rest.
   */
  private def convertToTokens(list: List[Location], tokenType: SemanticTokenTypes.Value): List[SemanticToken] = {
    list.flatMap(
      (loc: Location) => {
        // A zero-length location is logged as an error and skipped, not emitted as a token.
        if (loc.length == 0) {
          KIVLanguageServer.logErrorMessage(s"Found empty semantic token of type $tokenType")
          None
        } else {
          // The token takes line, column and length from the location and the enumeration id of
          // its type, and its final field is always passed as 0.
          Some(SemanticToken(loc.line, loc.column, loc.length, tokenType.id, 0))
        }
      }
    )
  }
}
