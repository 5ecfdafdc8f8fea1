/*
 * Gives a sequents document the source locations of each kind of semantic token, taken from the
 * parsed theorems, annotations, expressions and variables that the KIVSequents self-type provides.
 * Most members simply collect the Location of matching parsed items. Comment tokens need more
 * work: theorem comments are joined with user comments found by lexing the whole document text
 * again.
 */
package languageserver.semantictokens

import kiv.parser.{Lexer, Parse}
import languageserver.documents.{KIVModule, KIVSequents, KIVSpecification}
import kivbasic.printer.{Location, ZeroLocation}

import java.io.StringReader

trait SemanticTokensSequents {
  this: KIVSequents =>

  /**
   * No type-variable locations are produced for sequents.
   */
  override val typevarTokens: List[Location] = List()

  override protected def keywordTokens: List[Location] =
    // The lemmas keyword comes first, then each theorem's keywords in theorem order.
    preTheorems.lemmasKeyword.loc :: preTheorems.pretheoremlist.flatMap(_.keywordTokens.map(_.loc))

  override protected def theoremNameTokens: List[Location] =
    // Each theorem yields its name and then its variant names, so a theorem with two variants
    // gives three locations.
    preTheorems.pretheoremlist.flatMap((theorem) => {
      val theoremName = theorem.theoremname
      val variantNames = theorem.prelemmavariants.map(variant => variant.variantName)
      (theoremName :: variantNames).map(_.loc)
    })

  override protected def specNameTokens: List[Location] =
    allPreAnnotations.flatMap(_.assertions.specNames.map(_.loc))

  override protected def sortTokens: List[Location] =
    allPreExprs.flatMap(_.getAllPreTypes.flatMap(_.pretycolocs))

  override protected def variableTokens: List[Location] =
    allDeclaredPreXov.map(_.xovloc)

  override protected def undeclaredVariableTokens: List[Location] =
    allUndeclaredPreXov.map(_.xovloc)

  override protected def metaVariableTokens: List[Location] =
    allPreExprs.flatMap(_.getAllMetaVars).map(_.nameloc.loc)

  override protected def opTokens: List[Location] =
    allPreExprs.flatMap(_.getAllPreOp.flatMap(_.locations))

  override protected def stringTokens: List[Location] =
    allPreExprs.flatMap(_.getAllPreNumstring.map(_._loc))

  override protected def numeralTokens: List[Location] =
    allPreExprs.flatMap(_.getAllPreNumint.map(_._loc))

  override protected def progTokens: List[Location] =
    allPreExprs.flatMap(_.progTokens.map(_.loc))

  override protected def procTokens: List[Location] =
    allPreExprs.flatMap(_.getAllPreProc(Map.empty).map(_.preprocloc))

  override protected def commentTokens: List[Location] = {
    val kivComments = preTheorems.pretheoremlist.map(_.theoremComment.loc)
      .filterNot(_ == ZeroLocation) // Why do some theorems have zero location as comment?
    val kivUnit = getKIVUnit
    // User comments are lexed only when a unit exists and the document has parsed; otherwise only
    // theorem comments are returned.
    val userComments = if(kivUnit.isDefined && isParsed) {
      val fileContent = getDocumentText
      val lines = fileContent.split("\n")
      val lineLengths = lines.map(_.length + 1) // also count newline character
      // For lines "ab" and "c", the lengths 3 and 2 scan to 0, 3, 5, and tail leaves the end
      // offsets 3 and 5.
      val lineEndPositions = lineLengths.scanLeft(0)(_ + _).tail

      // A module contributes its module spec; any other unit yields None and no user comments.
      val theSpecOpt = kivUnit.get match {
        case spec: KIVSpecification => spec.getTheSpec
        case mod: KIVModule => mod.getTheMod.map(_.modulespec)
        case _ => None
      }

      if(theSpecOpt.isDefined) {
        val specParserSig = theSpecOpt.get.specsignature.toCurrentsig.toParsersig(Nil)
        // The parser carries the spec's signature, so the lexer reads the text against that spec's
        // symbols.
        val parser: Parse = new Parse(null, Map.empty, specParserSig)
        val lexer = new Lexer(new StringReader(fileContent), parser)
        Comments.extractCommentTokens(lexer, fileContent, lines, lineEndPositions)
      } else List()
    } else List()

    // Theorem comments come before user comments.
    kivComments ::: userComments
  }

  override protected def annotationTokens: List[Location] =
    allPreAnnotations.flatMap(_.assertions.alltokenlocations)

  override protected def labelTokens: List[Location] =
    allPreExprs.flatMap(_.labelTokens.map(_.token.loc))

  /**
   * Always empty for sequents.
   */
  override protected def nameTokens: List[Location] = List() // When can this even occur in sequents?
}
