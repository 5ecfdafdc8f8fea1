/*
 * Gives the same semantic token kinds for a patterns document, which has no module, so locations
 * come straight from prePatterns, allPreExprs and allPreAnnotations with no empty case to check.
 * Type variables and names always yield empty lists.
 */
package languageserver.semantictokens
import languageserver.documents.KIVPatterns

import kivbasic.printer.{Location, ZeroLocation}

trait SemanticTokensPatterns {
  self: KIVPatterns =>
  override val typevarTokens: List[Location] = List()

  override protected def keywordTokens: List[Location] = {
    // The patterns keyword itself leads the list, ahead of the keyword tokens of each pattern.
    prePatterns.patternsKeyWord.loc :: prePatterns.prepatternlist.flatMap(p => p.keywordTokens.map(_.loc))
  }

  override protected def theoremNameTokens: List[Location] = prePatterns.prepatternlist.flatMap(_.theoremNamesOfPattern).map(_.loc)

  override protected def specNameTokens: List[Location] = allPreAnnotations.flatMap(_.assertions.specNames.map(_.loc))

  /**
   * Sort locations are the type constructor locations of every type that occurs in any
   * pre-expression.
   */
  override protected def sortTokens: List[Location] = allPreExprs.flatMap(_.getAllPreTypes.flatMap(_.pretycolocs))

  override protected def variableTokens: List[Location] = {
    allDeclaredPreXov.map(_.xovloc)
  }

  override protected def undeclaredVariableTokens: List[Location] = {
    allUndeclaredPreXov.map(_.xovloc)
  }

  override protected def metaVariableTokens: List[Location] = {
    val metaVars = allPreExprs.flatMap(_.getAllMetaVars)
    metaVars.map(_.nameloc.loc)
  }

  override protected def opTokens: List[Location] = {
    allPreExprs.flatMap(_.getAllPreOp).flatMap(_.locations)
  }

  /**
   * Strings and numerals are taken from every pre-expression rather than from top-level lists as
   * in a module.
   */
  override protected def stringTokens: List[Location] = allPreExprs.flatMap(o => o.getAllPreNumstring.map(_._loc))

  override protected def numeralTokens: List[Location] = allPreExprs.flatMap(o => o.getAllPreNumint.map(_._loc))

  override protected def progTokens: List[Location] = allPreExprs.flatMap(_.progTokens.map(_.loc))

  // There is no module, so there are no known procs
  override protected def procTokens: List[Location] = allPreExprs.flatMap(_.getAllPreProc(Map()).map(_.preprocloc))

  override protected def commentTokens: List[Location] = {
    // Pattern comments whose location equals ZeroLocation are dropped, so only comments with a
    // real position remain.
    prePatterns.prepatternlist.flatMap(_.commentsOfPattern).map(_.loc).filterNot(l => l == ZeroLocation)
  }

  override protected def annotationTokens: List[Location] = allPreAnnotations.flatMap(_.assertions.alltokenlocations)

  override protected def labelTokens: List[Location] = allPreExprs.flatMap(_.labelTokens.map(_.token.loc))

  override protected def nameTokens: List[Location] = List()
}
