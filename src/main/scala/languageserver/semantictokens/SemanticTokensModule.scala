/*
 * Supplies, for a module document, the source locations of each semantic token kind by reading the
 * pre-parsed module from getThePreMod, and returns an empty list for every kind when there is
 * none. Most kinds map the module's symbols or strlocs to their loc. Variables, meta variables and
 * operators come from allPreExprs and the declared and undeclared variable lists. Comment
 * locations also need the document text: KIV comments are placed using line end offsets, and user
 * comments come from a separate lexer pass that runs only once the module is parsed.
 */
package languageserver.semantictokens
import languageserver.documents.KIVModule
import kivbasic.util.Primitive
import java.io.StringReader

import kivbasic.printer.Location

trait SemanticTokensModule {
  self: KIVModule =>

  /**
   * Each top-level type may carry several type variables, and their symbol locations are flattened
   * into one list.
   */
  override def typevarTokens: List[Location] =
    getThePreMod match {
      case None => List()
      case Some(mod) => {
        val pretyovs = mod.toplevelTypes.flatMap(_.pretypevars)
        pretyovs.map(_.pretypevarsym.loc)
      }
    }

  override protected def keywordTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => preMod.keywordTokens.map(_.loc)
    }
  }

  override protected def theoremNameTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => preMod.theoremNames.map(_.loc)
    }
  }

  override protected def specNameTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => {
        // Spec names come from three sources, concatenated in this order: the module's
        // specifications, the assertions of every pre-annotation, and the module's spec
        // assertions.
        val modStrlocs = preMod.specifications.map(_.strloc) ::: allPreAnnotations.flatMap(_.assertions.specNames) ::: preMod.specassertions.flatMap(_.specNames)
        modStrlocs.map(_.loc)
      }
    }
  }

  override protected def sortTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      // Type constructor locations used inside top-level types are combined with the symbol
      // locations of the top-level type definitions through Primitive.detunion.
      case Some(preMod) => Primitive.detunion(preMod.toplevelTypes.flatMap(_.pretycolocs), preMod.toplevelTypeDefs.map(_.symloc.loc))
    }
  }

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
    getThePreMod match {
      case None => List()
      case Some(preMod) => {
        // Operator uses from all pre-expressions come first, followed by the symbol of each
        // top-level operator definition.
        val opTokens = allPreExprs.flatMap(_.getAllPreOp).flatMap(_.locations)
        val opDefTokens = preMod.toplevelOpdefs.map(_.symloc.loc)
        opTokens ::: opDefTokens
      }
    }
  }

  override protected def stringTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => {
        preMod.toplevelStrings.map(_._loc)
      }
    }
  }

  override protected def numeralTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => preMod.toplevelNumerals.map(_._loc)
    }
  }

  override protected def progTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => {
        preMod.progTokens.map(_.loc)
      }
    }
  }

  override protected def procTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => {
        // Procedure symbols are collected with the known procedures from getKnownProcsL and
        // getKnownProcsR passed in.
        val procSymbols = preMod.getAllPreProc(getKnownProcsL, getKnownProcsR)
        procSymbols.map(_.preprocloc)
      }
    }
  }

  override protected def commentTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => {
        val fileContent = getDocumentText
        val lines = fileContent.split("\n")
        // Each length adds one for the newline removed by split, and the running sum gives the
        // offset just past each line: lines "ab" and "c" give lengths 3 and 2, scanLeft yields 0,
        // 3, 5, and tail leaves 3, 5.
        val lineLengths = lines.map(str => str.length + 1)
        val lineEndPositions = lineLengths.scanLeft(0)(_ + _).tail

        // KIV comments
        val kivComments = preMod.kivComments.flatMap(comment => Comments.getKivCommentLocation(comment, lines, lineEndPositions))

        // Lexing for user comments happens only when isParsed holds; otherwise the result is just
        // the KIV comments.
        val userComments: List[Location] = if (isParsed) {
          // User comments
          val modParserSig = getTheMod.get.modulespec.specsignature.toCurrentsig.toParsersig(List())
          // The parser only backs the lexer here, so no state is passed.
          val parser = new kiv.parser.Parse(null, Map(), modParserSig)
          // The lexer reads the same text that the lines were split from, so the locations it
          // reports line up with lines and lineEndPositions.
          val lexer = new kiv.parser.Lexer(new StringReader(fileContent), parser)
          Comments.extractCommentTokens(lexer, fileContent, lines, lineEndPositions)
        } else {
          List()
        }

        kivComments ::: userComments
      }
    }
  }

  override protected def annotationTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => allPreAnnotations.flatMap(_.assertions.alltokenlocations) ::: preMod.specassertions.flatMap(_.tokenlocations)
    }
  }

  override protected def labelTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => preMod.labelTokens.map(_.token.loc)
    }
  }

  override protected def nameTokens: List[Location] = {
    getThePreMod match {
      case None => List()
      case Some(preMod) => preMod.nameTokens.map(_.loc)
    }
  }
}
