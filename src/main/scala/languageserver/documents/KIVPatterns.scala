/*
 * Holds a KIV pattern file and the variable data derived from it for the language server. A parse
 * that yields a PrePatternList stores it, then extractPatternsDetails collects the file's
 * expressions, variable occurrences and annotations. Polymorphic variables are split into declared
 * and undeclared using the known variables of the specification or module in the same directory,
 * looked up through KIVWorkspace. Before the first successful parse the lists are empty, and a
 * failed parse leaves the previous results in place.
 */
package languageserver.documents

import java.io.File

import kiv.expr._
import kiv.parser.{PreAnnotated, PreAnyXov, PreExpr, PrePatternList, PreXov}
import kivbasic.printer.{StringAndLocation, ZeroLocation}
import languageserver.KIVLanguageServer
import languageserver.parser.{KIVParser, KIVTokensPatterns}
import languageserver.project.KIVWorkspace
import languageserver.semantictokens.SemanticTokensPatterns

/**
  * Class for representing KIV pattern files.
  *
  * @param _file the file
  * @param _textLines the text of the file, stored line-wise
  */
class KIVPatterns(private val _file: File, private val _textLines: Array[String]) extends KIVDocument(_file, _textLines) with SemanticTokensPatterns with KIVTokensPatterns {

  override val isPatterns: Boolean = true

  /**
   * True when a specification file exists in the same directory, otherwise the unit is taken to be
   * a module; checked once at construction, so later file changes are not seen.
   */
  val ofSpecification: Boolean = new File(this.file.getParentFile, KIVDocument.SPECIFICATION).exists()
  var prePatterns: PrePatternList = PrePatternList(StringAndLocation("patterns", ZeroLocation), Nil)

  var allPreExprs: List[PreExpr] = Nil
  var allPreXov: List[PreAnyXov] = Nil
  var allDeclaredPreXov: List[PreAnyXov] = Nil
  var allUndeclaredPreXov: List[PreAnyXov] = Nil
  var allPreAnnotations: List[PreAnnotated] = Nil

  def getPrePatterns: PrePatternList = prePatterns

  /**
   * Logs an error and returns None when the workspace has no document for that file or it is
   * neither a specification nor a module.
   */
  def getKIVUnit: Option[KIVDocument] = {
    val unitFile: File = new File(file.getParentFile, if (this.ofSpecification) KIVDocument.SPECIFICATION else KIVDocument.MODULE)
    KIVWorkspace.getDocument(unitFile) match {
      case Some(kivSpec: KIVSpecification) => Some(kivSpec)
      case Some(kivMod: KIVModule) => Some(kivMod)
      case _ =>
        KIVLanguageServer.logErrorMessage(s"Could not find/load specification for pattern file '${this.file.getAbsolutePath}'.")
        None
    }
  }

  override protected def parse(): Unit = {
    KIVParser.parse(getDocumentText, this) match {
      case prepatternlist : PrePatternList =>
        this.prePatterns = prepatternlist

        // Parsing successful, extract patterns details
        extractPatternsDetails()
        this.isParsed = true
      case _ => ;
    }
  }

  private def extractPatternsDetails(): Unit = {
    allPreExprs = prePatterns.prepatternlist.flatMap({ pattern => pattern.getAllPreExprs })
    allPreXov = allPreExprs.flatMap({ preExpr => preExpr.getAllPreAnyXov })
    // PreXov occurrences are treated as declared outright; only the remaining polymorphic ones are
    // checked against the unit's variables.
    val (preXov, polyXov) = allPreXov.partition(preAnyXov => preAnyXov.isInstanceOf[PreXov])

    val knownVariables: List[Xov] = getKIVUnit match {
      case Some(kivSpec: KIVSpecification) => kivSpec.getKnownVariables
      case Some(kivMod: KIVModule) => kivMod.getKnownVariables
      case _ => Nil
    }
    val knownVarPrefixes: List[Symbol] = knownVariables.map({knownVar => knownVar.prefixsym})
    val (declaredPolyXov, undeclaredPolyXov) = polyXov.partition({ preAnyXov =>
      val xovPrefixSym: Symbol = preAnyXov.prefixsym
      // A prefix matches as written or lowercased, so prefix X counts as declared when the unit
      // knows a variable with prefix x.
      val lowercaseXovSym: Symbol = Symbol(xovPrefixSym.name.toLowerCase)
      knownVarPrefixes.contains(xovPrefixSym) || knownVarPrefixes.contains(lowercaseXovSym)
    })
    allDeclaredPreXov = preXov ::: declaredPolyXov
    allUndeclaredPreXov = undeclaredPolyXov

    allPreAnnotations = allPreExprs.flatMap({ preExpr => preExpr.getAllPreAnnotations })
  }
}
