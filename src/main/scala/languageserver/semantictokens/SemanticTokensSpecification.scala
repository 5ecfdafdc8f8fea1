/*
 * Collects the source locations of each kind of semantic token in a KIV specification document by
 * reading the parsed pre-specification from getThePreSpec. Each method that matches on
 * getThePreSpec returns Nil when no pre-specification is present. Otherwise it maps the relevant
 * parsed pieces to their Location values. The self-type ties the trait to KIVSpecification, which
 * supplies the pre-spec, the document text, the known procedures and the collections of
 * pre-expressions, pre-annotations and variables used here. Comment tokens are the one case that
 * also consults the fully parsed specification, and only while isParsed holds.
 */
package languageserver.semantictokens

import kiv.parser._
import kivbasic.printer.Location
import kivbasic.util.Primitive
import languageserver.documents.KIVSpecification

trait SemanticTokensSpecification {
  this: KIVSpecification =>

  /**
   * Type variables are gathered from every top-level type of the pre-spec, and the location of
   * each one's symbol is highlighted.
   */
  override def typevarTokens: List[Location] = {
    val pretyovs = getThePreSpec match {
      case None => Nil
      case Some(spec) => spec.toplevelTypes.flatMap(x => x.pretypevars)
    }

    pretyovs.map(pretyov => pretyov.pretypevarsym.loc)
  }

  /**
   * A PreComplexSpec contributes its own keywords plus the keywords of its generated data
   * specification, while a plain PreSpec contributes only its own.
   */
  override protected def keywordTokens: List[Location] = getThePreSpec match {
    case None                                => Nil
    case Some(spec: PreComplexSpec)          =>
      (spec.keywordTokens ::: spec.preGenDataSpec.specKeywords).map(_.loc)
    case Some(spec: PreSpec)                 =>
      spec.keywordTokens.map(_.loc)
  }

  override protected def theoremNameTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) => preSpec.theoremNames.map(_.loc)
  }

  override protected def specNameTokens: List[Location] = getThePreSpec match {
    case None             => Nil
    case Some(preSpec) =>
      // Spec names come both from the specifications the spec lists and from the spec names
      // referenced in the assertions of the pre-annotations.
      val specStrlocs = preSpec.specifications.map(_.strloc) ::: allPreAnnotations.flatMap(_.assertions.specNames)
      specStrlocs.map(_.loc)
  }

  override protected def sortTokens: List[Location] = {
    val locs = getThePreSpec match {
      case None                       => Nil
      case Some(preSpec: PreComplexSpec) =>
        // Primitive.detunion is applied twice to combine type occurrences, type-definition symbols
        // and the types of the generated data specification into one list.
        Primitive.detunion(
          Primitive.detunion(
            preSpec.toplevelTypes.flatMap(_.pretycolocs),
            preSpec.toplevelTypeDefs.map(_.symloc.loc)
          ),
          preSpec.preGenDataSpec.toplevelTypes.flatMap(_.pretycolocs)
        )
      case Some(preSpec: PreSpec)        =>
        Primitive.detunion(preSpec.toplevelTypes.flatMap(_.pretycolocs), preSpec.toplevelTypeDefs.map(_.symloc.loc))
    }

    // Locations equal to ZeroLocation are dropped, so sorts without a real position are not
    // reported.
    locs.filter(_ != kivbasic.printer.ZeroLocation)
  }

  override protected def variableTokens: List[Location] = {
    // Declared and undeclared variables come from separate collections and are reported as
    // separate token categories.
    allDeclaredPreXov.map(_.xovloc)
  }

  override protected def undeclaredVariableTokens: List[Location] = {
    allUndeclaredPreXov.map(_.xovloc)
  }

  override protected def metaVariableTokens: List[Location] = {
    // Meta variables are searched in every pre-expression, and each one's name location is used.
    allPreExprs.flatMap(_.getAllMetaVars).map(_.nameloc.loc)
  }

  override protected def opTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) =>
      // An operator use found in an expression can carry several locations, and each top-level
      // operator definition adds its symbol location.
      allPreExprs.flatMap(_.getAllPreOp).flatMap(_.locations) ::: preSpec.toplevelOpdefs.map(_.symloc.loc)
  }

  override protected def stringTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) => preSpec.toplevelStrings.map(_._loc)
  }

  override protected def numeralTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) => preSpec.toplevelNumerals.map(_._loc)
  }

  override protected def progTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) => preSpec.progTokens.map(_.loc)
  }

  override protected def procTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    // The document's known procedure lists, getKnownProcsL and getKnownProcsR, are passed to
    // getAllPreProc, and each returned procedure's preprocloc is used.
    case Some(preSpec) => preSpec.getAllPreProc(getKnownProcsL, getKnownProcsR).map(_.preprocloc)
  }

  override protected def commentTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) =>
      val fileContent = getDocumentText
      val lines = fileContent.split("\n")
      val lineLengths = lines.map(str => str.length + 1) // +1 because of \n
      // Adding 1 to each length and taking the tail of scanLeft gives the offset just past each
      // line end. For example, lines "ab" and "c" give lengths 3 and 2, then 0, 3, 5, and after
      // tail the end positions 3 and 5.
      val lineEndPositions = lineLengths.scanLeft(0)(_ + _).tail

      // KIV comments from the pre-spec are located using the split lines and their end offsets.
      // getKivCommentLocation can yield nothing for a comment.
      val kivComments = preSpec.kivComments.flatMap(Comments.getKivCommentLocation(_, lines, lineEndPositions))

      val userComments = if (isParsed) {
        // We only parse a spec if the parsing of the preSpec was successful.
        // Thus, we do not have to worry about parsing errors.
        val specParserSig = getTheSpec.get.specsignature.toCurrentsig.toParsersig(Nil) // TODO Sort aliases?
        // A parser built from the spec's signature is handed to a lexer over the whole document
        // text, and extractCommentTokens reads the comments from that lexer.
        val parser = new kiv.parser.Parse(null, Map.empty, specParserSig)
        val lexer = new kiv.parser.Lexer(new java.io.StringReader(fileContent), parser)

        Comments.extractCommentTokens(lexer, fileContent, lines, lineEndPositions)
      } else  Nil

      kivComments ::: userComments
  }

  override protected def annotationTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) =>
      // Annotation tokens come from the assertions of every pre-annotation together with the token
      // locations of the spec's own assertions.
      allPreAnnotations.flatMap(_.assertions.alltokenlocations) ::: preSpec.specassertions.flatMap(_.tokenlocations)
  }

  override protected def labelTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) => preSpec.labelTokens.map(_.token.loc)
  }

  override protected def nameTokens: List[Location] = getThePreSpec match {
    case None          => Nil
    case Some(preSpec) =>
      val asmNames = preSpec.asmNames.map(_.loc)

      // Invariant names are collected only for data ASM specs and reduced data ASM specs.
      // Definitions come from the named invariants of the ASM type. References come from auxiliary
      // operations in the ASM declarations, or from auxiliary contract restatements in the reduced
      // case. Any other spec kind adds none.
      val invNames = preSpec match {
        case preDataAsmSpec: PreDataASMSpec =>
          val invNameDefs = preDataAsmSpec.dataasmtype.namedInvariants.map(x => x.name.loc)

          val asmOpTypes = preDataAsmSpec.declsWA.flatMap(_.preASMDecls.map(_.typ))
          val invNameRefs = asmOpTypes.flatMap({
            case PreAuxiliaryOperation(_, invNames, _, _) => invNames.map(_.loc)
            case _                                        => Nil
          })
          invNameDefs ::: invNameRefs

        case preReducedDataAsmSpec: PreReducedDataASMSpec =>
          val invNameDefs = preReducedDataAsmSpec.dataasmtype.namedInvariants.map(x => x.name.loc)

          val invNameRefs = preReducedDataAsmSpec.contracts.flatMap({
            case PreAuxiliaryContractRestatement(_, _, invNames, _, _, _, _, _) => invNames.map(_.loc)
            case _                                                              => Nil
          })

          invNameDefs ::: invNameRefs
        case _                                            => Nil
      }

      asmNames ::: invNames
  }
}
