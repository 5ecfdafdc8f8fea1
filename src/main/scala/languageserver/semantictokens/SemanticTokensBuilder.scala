package languageserver.semantictokens

import scala.collection.mutable.ListBuffer

/**
 * Collects sorted, non-overlapping tokens and encodes them relative to each other.
 */
object SemanticTokensBuilder {
  private val tokens = ListBuffer[SemanticToken]()

  def reset(): Unit = tokens.clear()

  def pushAll(newTokens: List[SemanticToken]): Unit = tokens ++= newTokens

  /**
   * The first token relative to the document start, each next one relative to the one before.
   */
  def build(): List[RelativeSemanticToken] = tokens.toList match {
    case Nil => Nil
    case all @ first :: rest => first.toRelativeSemanticToken :: rest.zip(all).map { case (token, previous) => token - previous }
  }
}
