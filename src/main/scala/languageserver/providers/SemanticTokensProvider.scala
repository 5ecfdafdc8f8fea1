package languageserver.providers

import kivbasic.util.KIVError
import languageserver.KIVLanguageServer
import languageserver.project.KIVWorkspace
import languageserver.semantictokens.{RelativeSemanticToken, SemanticToken, SemanticTokensBuilder}
import org.eclipse.lsp4j.SemanticTokens

import java.io.File
import java.util

object SemanticTokensProvider {

  def semanticTokensFull(textDocument: File): SemanticTokens = {
    try {
      KIVWorkspace.getDocument(textDocument) match {
        case Some(kivDoc) =>
          // get the Tokens
          val tokenList: List[SemanticToken] = kivDoc.semanticTokensOfDocument
          // sort the tokens
          var remainingTokens = tokenList.sortBy(x => (x.line, x.startChar))
          // since tokens shall not overlap, get rid of overlapping tokens
          var keptTokens = scala.collection.mutable.ListBuffer[SemanticToken]()
          if (remainingTokens.nonEmpty) {
            var lastToken = remainingTokens.head
            keptTokens += lastToken
            remainingTokens = remainingTokens.tail
            while (remainingTokens.nonEmpty) {
              val nextToken = remainingTokens.head
              remainingTokens = remainingTokens.tail

              // Each token is compared only with the last one kept. A dropped token never becomes
              // the reference, so after dropping col 3 the token at col 6 is checked against col
              // 0.
              if (lastToken << nextToken) { // add the token if it does not overlap with the last one
                keptTokens += nextToken
                lastToken = nextToken
              } else {
                // warn about duplicate tokens
                val sameToken = nextToken.startChar == lastToken.startChar && nextToken.length == lastToken.length
                // A duplicate, meaning the same start and length, logs this warning and then also
                // the general overlap warning below.
                if (sameToken)
                  KIVLanguageServer.logWarningMessage("Removing duplicate token in line " + nextToken.line + ", column " + nextToken.startChar + ", length " + nextToken.length)
                // warn about overlapping tokens
                KIVLanguageServer.logWarningMessage("Removing overlapping tokens in line " + nextToken.line + ":\n" +
                  ", column " + lastToken.startChar + ", length " + lastToken.length +
                  "and column " + nextToken.startChar + ", length " + nextToken.length)
              }
            }
          }
          val sortedTokens = keptTokens.toList
          // reset the Builder to clear the data from the last run
          SemanticTokensBuilder.reset()
          // push sorted tokens to builder
          SemanticTokensBuilder.pushAll(sortedTokens)
          // build the relative token format
          val relativeTokens = SemanticTokensBuilder.build()
          // add the token data to a Java ArrayList as expected by LSP4J
          val semTokensData = new util.ArrayList[Integer]
          // Each token becomes five integers in LSP order: deltaLine, deltaStartChar, length,
          // tokenType, tokenModifiers.
          relativeTokens.foreach(tok => addTokenToResult(tok, semTokensData))
          // serve the highlighting response
          new SemanticTokens(semTokensData)

        // A file unknown to the workspace gets empty token data.
        case None =>
          KIVLanguageServer.logInfoMessage("KIV Language Server: Could not provide Semantic Tokens for file '" + textDocument.toString + "'.")
          new SemanticTokens(new util.ArrayList[Integer]())
      }
    } catch {
      // A NullPointerException yields one entry of five -1 values instead of empty data.
      case _: NullPointerException =>
        KIVLanguageServer.logInfoMessage("KIV Language Server: Semantic Tokens Full Request failed with NullPointerException!")
        val data = new util.ArrayList[Integer]()
        // insert dummys
        data.add(-1); data.add(-1); data.add(-1); data.add(-1); data.add(-1)
        new SemanticTokens(data)

      // A KIVError yields empty data. Any other exception propagates to the caller.
      case kivError: KIVError =>
        KIVLanguageServer.logInfoMessage("KIV Language Server: Semantic Tokens Full Request failed with KIV error!\n" + kivError.getMessage)
        new SemanticTokens(new util.ArrayList[Integer]())
    }
  }

  /**
   * This appends one token as five consecutive integers. The order must match the LSP relative
   * token layout.
   */
  private def addTokenToResult(token: RelativeSemanticToken, result: util.ArrayList[Integer]): Unit = {
    result.add(token.deltaLine)
    result.add(token.deltaStartChar)
    result.add(token.length)
    result.add(token.tokenType)
    result.add(token.tokenModifiers)
  }
}
