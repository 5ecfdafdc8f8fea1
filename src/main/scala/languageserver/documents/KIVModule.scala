/*
 * Parses a KIV module file and keeps the results for the language features. Once KIVParser yields
 * a pre-module, the module and pre-module are stored first, then procedure maps and variable and
 * annotation lists are derived from them. Parsed variables are split into declared and undeclared,
 * and ambiguous ones count as declared only if their prefix matches a module variable. A
 * successful pass sets isParsed, and on failure the derived state is cleared only when
 * KIVLanguageServer.INVALIDATE_ON_ERROR is set.
 */
package languageserver.documents

import java.io.File

import kiv.expr.Xov
import kiv.module.AnyModule
import kiv.parser._
import kiv.prog.Proc
import kivbasic.util.Primitive
import languageserver.KIVLanguageServer
import languageserver.parser.{KIVParser, KIVTokensModule}
import languageserver.semantictokens.SemanticTokensModule

class KIVModule(private val _file: File, private val _textLines: Array[String]) extends KIVDocument(_file, _textLines)
  with SemanticTokensModule with KIVTokensModule {

  override val isModule = true

  private var _theMod: Option[AnyModule] = None
  private var _thePreMod: Option[PreAnyModule] = None

  private var _knownProcsL: Map[String, Proc] = Map()
  private var _knownProcsR: Map[String, Proc] = Map()

  /**
   * These lists are filled by extractModuleDetails and emptied by invalidateModuleDetails, and
   * allDeclaredPreXov and allUndeclaredPreXov together hold every entry of allPreXov.
   */
  var allPreExprs: List[PreExpr] = List()
  var allPreXov: List[PreAnyXov] = List()
  var allDeclaredPreXov: List[PreAnyXov] = List()
  var allUndeclaredPreXov: List[PreAnyXov] = List()
  var allPreAnnotations: List[PreAnnotated] = List()

  def getTheMod: Option[AnyModule] = _theMod

  def getThePreMod: Option[PreAnyModule] = _thePreMod

  def getKnownProcsL: Map[String, Proc] = _knownProcsL

  def getKnownProcsR: Map[String, Proc] = _knownProcsR

  /**
   * For each flexible module variable this adds a non-flexible copy with the same type and a
   * lowercased name, so a flexible X adds x, and the two lists are combined with
   * Primitive.detunion. The result is empty until a module has been parsed.
   */
  def getKnownVariables: List[Xov] = _theMod match {
    case None => List()
    case Some(mod) =>
      val modVars = mod.modulevars
      val flexibleModVars = modVars.filter(_.flexiblep)
      val additionalModVars = flexibleModVars.map(fxov => Xov(Symbol(fxov.xovsym.name.toLowerCase()), fxov.typ, flexiblep = false))
      Primitive.detunion(modVars, additionalModVars)
  }

  override protected def parse(): Unit = {
    // A null result is cleared only when INVALIDATE_ON_ERROR is set, and otherwise it falls to the
    // last case, which just logs and keeps the earlier details.
    KIVParser.parse(getDocumentText, this) match {
      case preMod: PreAnyModule =>
        // These are stored before extraction because extractModuleDetails and the calculate
        // methods read them with get.
        _theMod = Some(preMod.module)
        _thePreMod = Some(preMod)
        try {
          extractModuleDetails()
          // Reached only when extraction completes, so an exception leaves isParsed false, as
          // parseDocument set it.
          isParsed = true
        } catch {
          case e: Throwable =>
            KIVLanguageServer.logErrorMessage(s"Exception when extracting details of module-file '${file.getAbsolutePath}': ")
            KIVLanguageServer.logErrorMessage(e.toString)
            if (KIVLanguageServer.INVALIDATE_ON_ERROR)
              // Without the flag, fields assigned before the exception keep their new values and
              // the remaining fields keep their old ones.
              invalidateModuleDetails()
        }

      case null if KIVLanguageServer.INVALIDATE_ON_ERROR =>
        invalidateModuleDetails()
      case _ =>
        KIVLanguageServer.logErrorMessage(s"Unknown case when parsing file '${file.getAbsolutePath}': ")
      // Parser.new_parse_module returns null if the parse was unsuccessful.
    }
  }

  private def extractModuleDetails(): Unit = {
    val preMod = _thePreMod.get
    _knownProcsL = calculateKnownProcsL
    _knownProcsR = calculateKnownProcsR

    allPreExprs = preMod.toplevelExprs
    allPreXov = allPreExprs.flatMap(preExpr => preExpr.getAllPreAnyXov)
    // Entries that are PreXov count as declared outright, and the rest are checked against module
    // variable prefixes below.
    val (preXov, polyXov) = allPreXov.partition(x => x.isInstanceOf[PreXov])
    val knownVarPrefixes = getKnownVariables.map(v => v.prefixsym)
    /* Variables that cannot clearly be distinguished from Xov by the parser,
    *  are mapped to Xov if there is a matching declaration in the modulevariables.
    * */
    val (declaredPolyXov, undeclaredPolyXov) = polyXov.partition(polyxov => {
      // Matching the lowercased prefix as well covers upper-case names whose lowercase form is
      // declared, for example prefix X against a declared x.
      knownVarPrefixes.contains(polyxov.prefixsym) ||
        knownVarPrefixes.contains(Symbol(polyxov.prefixsym.name.toLowerCase()))
    })
    allDeclaredPreXov = preXov ::: declaredPolyXov
    allUndeclaredPreXov = undeclaredPolyXov
    // Annotations are collected from the top-level expressions and from the program of every
    // top-level declaration.
    allPreAnnotations = (allPreExprs ::: preMod.toplevelDeclarations.map(decl => decl.declarationProg)).flatMap(prog => prog.getAllPreAnnotations)
  }

  private def invalidateModuleDetails(): Unit = {
    _knownProcsL = Map()
    _knownProcsR = Map()
    allPreExprs = List()
    allPreXov = List()
    allDeclaredPreXov = List()
    allUndeclaredPreXov = List()
    allPreAnnotations = List()
    _theMod = None
    _thePreMod = None
  }

  // recompute known procs right
  private def calculateKnownProcsR: Map[String, Proc] = {
    val mod = _theMod.get
    val regularProcs =
      mod.implemspec.specsignature.proclist.map(proc => (proc.procsym.name, proc))
    // toMap keeps the last procedure when two share a name.
    regularProcs.toMap
  }

  // recompute known procs left
  private def calculateKnownProcsL: Map[String, Proc] = {
    // This throws if no module is stored, and its only caller runs after parse has set _theMod.
    val themod = _theMod.get
    // The left map is built from the export specification's signature, while calculateKnownProcsR
    // uses the implementation specification's.
    val regularProcs = themod.exportspec.specsignature.proclist.map(proc => (proc.procsym.name, proc))
    regularProcs.toMap
  }

}
