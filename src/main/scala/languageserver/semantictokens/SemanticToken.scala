package languageserver.semantictokens

/**
 * A data class representing a semantic token.
 * 
 * This class is used in combination with [[kivbasic.printer.Location]] to represent the position of semantic tokens.
 * The [[kivbasic.printer.Location]] class is somewhat unfit for the purpose of semantic tokens because it deviates
 * from the Language Server Protocol.
 * Thus, [[SemanticToken]] is defined exclusively for working with 
 * semantic tokens 
 * and can be easily converted to [[RelativeSemanticToken]] which is used for the response.
 *
 * @param line           Line number in the document.
 * @param startChar      Start char in the line.
 * @param length         Token length in chars.
 * @param tokenType      Id of the token type as defined by the server's [[lsp4j.SemanticTokensLegend]]
 * @param tokenModifiers Collection of applying token modifiers represented as distinct bits in an Integer value.
 */
case class SemanticToken(line: Int, startChar: Int, length: Int, tokenType: Int, tokenModifiers: Int) {

  /** `this` is said to occur before `other` if it starts in an earlier line or at an earlier character in the same line.
   * '''Note:''' This does not check whether the two tokens overlap.
   *
   * @param other the [[SemanticToken]] to that `this` is compared.
   * @return true iff `this` occurs before `other`
   */
  def <(other: SemanticToken): Boolean =
    (line < other.line) || (line == other.line && startChar < other.startChar)

  /** `this` is said to occur before `other` if it starts in an earlier line or `this` ends before `other` starts. */
  def <<(other: SemanticToken): Boolean =
    (line < other.line) || (line == other.line && startChar + length <= other.startChar)

  /** Calculates the relative difference between `this` and a previous token as described in [[RelativeSemanticToken]].
   *
   * @param previous a SemanticToken that occurs before `this` does.
   * @return the relative difference between `this` and previous.
   */
  def -(previous: SemanticToken): RelativeSemanticToken = {
    // This throws when previous starts at the same position or later. A negative delta would make
    // the encoded token stream invalid.
    assert(previous < this,
      s"Tried to calculate the difference with a token that does not occur before 'this'! Previous token was $previous.")

    val deltaLine = line - previous.line
    // Columns are only relative within the same line. For example, previous (2,5) and this (2,9)
    // give (0,4), while this (3,1) gives (1,1).
    val deltaStartChar = if(deltaLine == 0) startChar - previous.startChar else startChar

    // Length, type and modifiers are copied unchanged; only the position is delta-encoded.
    RelativeSemanticToken(deltaLine, deltaStartChar, length, tokenType, tokenModifiers)
  }

  /**
   * Creates an equivalent [[RelativeSemanticToken]] without a previous token to calculate the delta to.
   * In accordance with the language server protocol, the resulting token has a deltaLine of `line` and a `deltaStartChar`
   * equal to `startChar`.
   *
   * @return the semantic token as a [[RelativeSemanticToken]]
   */
  def toRelativeSemanticToken: RelativeSemanticToken = {
    // With no predecessor, the deltas are taken from the document start (0,0), so the absolute
    // values are already correct deltas.
    RelativeSemanticToken(line, startChar, length, tokenType, tokenModifiers)
  }
}

/**
 * A semantic token relative to a previous token in the document as described in the 
 * Language Server Protocol, e.g. 
 * delta-encoded "line" and "startChar" values.
 * 
 * A `RelativeSemanticToken` can be understood as the difference between a [[SemanticToken]] and some previous SemanticToken.
 * The previous token has to occur before the token in consideration. 
 * Thus, calculating the difference is only possible following the partial order defined via the < and << methods of [[SemanticToken]].
 * 
 * 
 * @param deltaLine       Line number in the document relative to a previous token.
 * @param deltaStartChar  Start char relative to a previous token. 
 *                        If the token is in the same line as the previous token, this value describes the relative distance to the previous tokens start char, 
 *                        otherwise it is equal to the tokens start char.
 * @param length          Token length in chars.
 * @param tokenType       Id of the token type as defined by the server's [[lsp4j.SemanticTokensLegend]].
 * @param tokenModifiers  Collection of applying token modifiers represented as distinct bits in an Integer value.                      
 */
case class RelativeSemanticToken(deltaLine: Int, deltaStartChar: Int, length: Int, tokenType: Int, tokenModifiers: Int)
