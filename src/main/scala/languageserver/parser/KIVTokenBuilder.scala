package languageserver.parser

import kiv.parser._
import kivbasic.printer.StringAndLocation
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import org.eclipse.lsp4j.Position

import scala.collection.mutable
import scala.collection.mutable.ListBuffer

/**
  * Provides methods to build and query KIV tokens, given a parsed KIVDocument
  */
trait KIVTokenBuilder { this: KIVDocument =>

   //Tokenizes all elements of the parse tree that are associated with a location
   override def buildKIVTokens(): Unit = {
      // Tokens are built only once. Later calls do nothing while a map is already stored.
      if (kivTokensPerLine.isDefined)
         return

      try {
         val tokenMap: TokenMap = new mutable.HashMap[Int, mutable.Buffer[KIVToken]]

         addVariableTokens(tokenMap)

         addSortTokens(tokenMap)
         addTypevarTokens(tokenMap)
         addOperationTokens(tokenMap)

         addProcedureTokens(tokenMap)

         addSpecificationTokens(tokenMap)
         addMachineNameTokens(tokenMap)

         addLabelTokens(tokenMap)

         // The map is stored only after every adder succeeds, so a partial map is never visible.
         // On an exception it stays None, lookups return None, and the next call retries.
         kivTokensPerLine = Some(tokenMap)
      } catch {
         case e: Throwable =>
            KIVLanguageServer.logErrorMessage("Exception when computing tokens of file '" + file.getAbsolutePath + "': ")
            KIVLanguageServer.logErrorMessage(e.toString())
      }
   }

   //Tries to find a KIVToken at a given position within the document
   override def findEntryAtPosition(pos: Position): Option[KIVToken] = {
      if (kivTokensPerLine.isEmpty)
         return None

      // Tokens are keyed by location.line, so this assumes both use the same line numbering.
      val tokenLine = pos.getLine

      val lineTokens = kivTokensPerLine.get.get(tokenLine)
      if (lineTokens.isEmpty) None
      else lineTokens.get.find(tok => tok.containsPosition(pos))
   }

   //The following methods compute tokens of certain types and add them to the given map (file-global or data type specific)
   protected def addVariableTokens(map: TokenMap): Unit
   protected def addOperationTokens(map: TokenMap): Unit

   protected def addTypevarTokens(map: TokenMap): Unit
   protected def addSortTokens(map: TokenMap): Unit

   protected def addProcedureTokens(map: TokenMap): Unit

   protected def addSpecificationTokens(map: TokenMap): Unit
   protected def addMachineNameTokens(map: TokenMap): Unit

   protected def addLabelTokens(map: TokenMap): Unit

   //Adds the token to the mutable map, which maps line numbers to lists
   protected def insertEntry(kivTok: KIVToken, tokenMap: TokenMap): Unit = {
      val line: Int = kivTok.location.line

      if (!tokenMap.isDefinedAt(line)) tokenMap += line -> new ListBuffer()

      val lineTokens = tokenMap(line)

      //Insert new token before first token that is entirely after kivTok or at end of list
      val prevTokenIdx = lineTokens.lastIndexWhere(tok => tok < kivTok)
      // This keeps each line's buffer ordered by <. For example, in [A, B, C] where only A and B
      // are < new, the token goes to index 2. If none is smaller, it goes to index 0.
      val insertionIdx = if (prevTokenIdx < 0) 0 else prevTokenIdx + 1
      lineTokens.insert(insertionIdx, kivTok)
   }

   protected def getAssertionsFromTheorem(theorem: PreTheorem): List[PreAssertions] =
      theorem.getAllPreExprs.flatMap(_.getAllPreAnnotations.map(_.assertions))

   protected def getSpecNamesFromTheorem(theorem: PreTheorem): List[StringAndLocation] = theorem match {
      // Contract theorems give at most their own spec name. Sequent theorems collect spec names
      // from all annotation assertions.
      case PreContractTheorem(_, _, optSpecName, _, _, _, _, _, _) =>
         optSpecName.toList
      case seqTheorem: PreSeqTheorem =>
         getAssertionsFromTheorem(seqTheorem).flatMap(_.specNames)
   }
}
