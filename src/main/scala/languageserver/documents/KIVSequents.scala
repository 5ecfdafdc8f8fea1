/*
 * Holds a KIV sequents file and the variable data derived from it for the language server. A parse
 * that yields a PreTheoremList stores the theorems, then extractSequentsDetails gathers
 * expressions, variable occurrences and annotations. It splits polymorphic variables into declared
 * and undeclared using the known variables of the specification or module in the same directory.
 * Exceptions during extraction are caught and logged. When KIVLanguageServer.INVALIDATE_ON_ERROR
 * is set, a failed extraction or a null parse result resets every derived list and the theorem
 * list to their empty starting values.
 */
package languageserver.documents

import java.io.File

import kiv.expr._
import kiv.parser.{PreAnnotated, PreAnyXov, PreExpr, PreTheoremList, PreXov}
import kivbasic.printer.{StringAndLocation, ZeroLocation}
import languageserver.KIVLanguageServer
import languageserver.parser.{KIVParser, KIVTokensSequents}
import languageserver.project.KIVWorkspace
import languageserver.semantictokens.SemanticTokensSequents

/**
  * Class for representing KIV sequent files.
  *
  * @param _file the file
  * @param _textLines the text of the file, stored line-wise
  */
class KIVSequents(private val _file: File, private val _textLines: Array[String]) extends KIVDocument(_file, _textLines) with SemanticTokensSequents with KIVTokensSequents {

  override val isSequents: Boolean = true

  /**
   * True when a specification file exists in the same directory, otherwise the unit is taken to be
   * a module; evaluated once at construction.
   */
  val ofSpecification: Boolean = new File(this.file.getParentFile, KIVDocument.SPECIFICATION).exists()
  var preTheorems: PreTheoremList = PreTheoremList(StringAndLocation("sequents", ZeroLocation), Nil)

  var allPreExprs: List[PreExpr] = Nil
  var allPreXov: List[PreAnyXov] = Nil
  var allDeclaredPreXov: List[PreAnyXov] = Nil
  var allUndeclaredPreXov: List[PreAnyXov] = Nil
  var allPreAnnotations: List[PreAnnotated] = Nil

  /**
   * Logs an error and returns None when the workspace has no such document or it is neither a
   * specification nor a module.
   */
  def getKIVUnit: Option[KIVDocument] = {
    val unitFile: File = new File(file.getParentFile, if (this.ofSpecification) KIVDocument.SPECIFICATION else KIVDocument.MODULE)
    KIVWorkspace.getDocument(unitFile) match {
      case Some(kivSpec: KIVSpecification) => Some(kivSpec)
      case Some(kivMod: KIVModule) => Some(kivMod)
      case _ =>
        KIVLanguageServer.logErrorMessage(s"Could not find/load specification for sequents file '${this.file.getAbsolutePath}'.")
        None
    }
  }

  override protected def parse(): Unit = {
    KIVParser.parse(getDocumentText, this) match {
      case pretheoremlist : PreTheoremList =>
        this.preTheorems = pretheoremlist

        // isParsed is set only after extraction completes; if an exception interrupts it, isParsed
        // is left unchanged and the fields assigned before the failure already hold new values
        // while later ones keep old ones.
        try {
          // Parsing successful, extract sequents details
          extractSequentsDetails()
          this.isParsed = true
        } catch {
          case exception: Throwable =>
            KIVLanguageServer.logErrorMessage(s"Exception when extracting details of sequents-file '${this.file.getAbsolutePath}': ")
            KIVLanguageServer.logErrorMessage(exception.toString)
            if (KIVLanguageServer.INVALIDATE_ON_ERROR) invalidateSequentsDetails()
        }

      // A null parse result may trigger a reset, while any other non-theorem result leaves the
      // previous state untouched.
      case null =>
        if (KIVLanguageServer.INVALIDATE_ON_ERROR) invalidateSequentsDetails()
      case _ => ;
    }
  }

  private def extractSequentsDetails(): Unit = {
    allPreExprs = preTheorems.pretheoremlist.flatMap({ theorem => theorem.getAllPreExprs })
    allPreXov = allPreExprs.flatMap({ preExpr => preExpr.getAllPreAnyXov })
    // PreXov occurrences count as declared without lookup; only the polymorphic rest is checked
    // against the unit.
    val (preXov, polyXov) = allPreXov.partition(preAnyXov => preAnyXov.isInstanceOf[PreXov])

    val knownVariables: List[Xov] = getKIVUnit match {
      case Some(kivSpec: KIVSpecification) => kivSpec.getKnownVariables
      case Some(kivMod: KIVModule) => kivMod.getKnownVariables
      case _ => Nil
    }
    val knownVarPrefixes: List[Symbol] = knownVariables.map({ knownVar => knownVar.prefixsym })
    // A polymorphic variable is declared when its prefix, as written or lowercased, is among the
    // unit's variable prefixes; with no unit found every one ends up undeclared.
    val (declaredPolyXov, undeclaredPolyXov) = polyXov.partition({ preAnyXov =>
      val xovPrefixSym: Symbol = preAnyXov.prefixsym
      val lowercaseXovSym: Symbol = Symbol(xovPrefixSym.name.toLowerCase)
      knownVarPrefixes.contains(xovPrefixSym) || knownVarPrefixes.contains(lowercaseXovSym)
    })
    allDeclaredPreXov = preXov ::: declaredPolyXov
    allUndeclaredPreXov = undeclaredPolyXov

    allPreAnnotations = allPreExprs.flatMap({ preExpr => preExpr.getAllPreAnnotations })
  }

  /**
   * Restores the same empty values the fields start with, including the placeholder theorem list;
   * isParsed is not changed here.
   */
  private def invalidateSequentsDetails(): Unit = {
    allPreExprs = Nil
    allPreXov = Nil
    allDeclaredPreXov = Nil
    allUndeclaredPreXov = Nil
    allPreAnnotations = Nil

    preTheorems = PreTheoremList(StringAndLocation("sequents", ZeroLocation), Nil)
  }
}
