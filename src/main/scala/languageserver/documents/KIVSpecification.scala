package languageserver.documents

import java.io.File

import kiv.expr.Xov
import kiv.parser._
import kiv.prog.Proc
import kiv.spec._
import languageserver.parser.{KIVParser, KIVTokensSpecification}
import languageserver.semantictokens.SemanticTokensSpecification
import languageserver.KIVLanguageServer
import kivbasic.util.Primitive
import kivbasic.util.ScalaExtensions._

/*
 * Represents a KIV specification document, offering additional information
 * about contained symbols etc.
 */
class KIVSpecification(private val _file: File, private val _textLines: Array[String]) extends
  /* Basic KIV document */
  KIVDocument(_file, _textLines) with
  /* Provides highlighting of code through semantic tokens */
  SemanticTokensSpecification with
  /* Provides a token parser for specifications and a way to create a provider for it */
  KIVTokensSpecification {

  /* States whether this object represents a KIV specification */
  override val isSpecification: Boolean = true

  /* the specification, present after parsing was successful */
  private var _theSpec: Option[Spec] = None
  def getTheSpec: Option[Spec] = _theSpec

  /* the prespecification, present after parsing was successful */
  private var _thePreSpec: Option[PreSpec] = None
  def getThePreSpec: Option[PreSpec] = _thePreSpec

  /* known procedure symbols -> procedure */
  private var _knownProcsR: Map[String, Proc] = Map()
  private var _knownProcsL: Map[String, Proc] = Map()
  def getKnownProcsR: Map[String, Proc] = _knownProcsR
  def getKnownProcsL: Map[String, Proc] = _knownProcsL
  /* Gets all variables visible in this specification */
  def getKnownVariables: List[Xov] = _theSpec match {
    case None => Nil
    case Some(spec) =>
      val topDeclsVars = Primitive.detunionmap[kiv.prog.Anydeclaration](_.declprocdecl.allvars)(spec.top_decls)
      val specVars = Primitive.detunion(spec.specvars, topDeclsVars)
      // add version of each flexible variable with fixed interpretation:
      val flexibleSpecVars = specVars.filter(_.flexiblep)
      // Each flexible variable also gets a lowercase twin that is not flexible, e.g. flexible
      // "Cnt" adds a fixed "cnt" of the same type.
      val additionalSpecVars = flexibleSpecVars.map(fxov => Xov(Symbol(fxov.xovsym.name.toLowerCase), fxov.typ, false))
      Primitive.detunion(specVars, additionalSpecVars)
  }

  /* Overridden methods */

  /**
   * Parses the KIV specification
   */
  override protected def parse(): Unit = {
    KIVParser.parse(getDocumentText, this) match {
      case (s: Spec, ps: PreSpec) =>
        _theSpec = Some(s)
        _thePreSpec = Some(ps)
        // isParsed becomes true only if extraction finishes. If it throws, the new spec and
        // prespec stay stored, and so may any fields assigned before the failure, unless
        // INVALIDATE_ON_ERROR clears them.
        try {
          extractSpecificationDetails()
          this.isParsed = true
        } catch {
          case e: Throwable => {
            KIVLanguageServer.logErrorMessage(s"Exception when extracting details of specification-file '${file.getAbsolutePath}': ")
            KIVLanguageServer.logErrorMessage(e.toString)
            if (KIVLanguageServer.INVALIDATE_ON_ERROR) {
              invalidateSpecificationDetails()
            }
          }
        }
      // A null result counts as a parse failure only while INVALIDATE_ON_ERROR is set. Otherwise
      // null drops to the next case and is logged like any other unexpected result.
      case null if KIVLanguageServer.INVALIDATE_ON_ERROR => {
        invalidateSpecificationDetails()
      }
      case _ => {
        KIVLanguageServer.logErrorMessage(s"Unknown case when parsing file '${file.getAbsolutePath}': ")
      }
    }
  }

  /*
   * Private Helpers
   */

  /**
   * Extracts and stores details such as known procedures, expressions and variables
   */
  private def extractSpecificationDetails(): Unit = {

    // get throws if no prespec is stored. parse assigns it right before calling this method, and
    // catches any exception.
    val preSpec = _thePreSpec.get

    // extract defined procedures
    _knownProcsL = calculateKnownProcsL
    _knownProcsR = calculateKnownProcsR

    // store all expressions in this specification
    allPreExprs = preSpec match {
      // A complex spec also contributes the expressions of its generated data spec.
      case cs: PreComplexSpec => cs.toplevelExprs ::: cs.preGenDataSpec.toplevelExprs
      case _                  => preSpec.toplevelExprs
    }

    // stores all variables in this specification
    allPreXov = allPreExprs.flatMap(_.getAllPreAnyXov)
    // partitions the variables into PreXov objects and others
    val (preXov, polyXov) = allPreXov.partition(prexov => prexov.isInstanceOf[PreXov])
    // finds all variable prefixes that are known through a variable declaration
    // e.g. "nat x" -> "x" is a known prefix, which could be a lowercase for of the PreXov
    val knownVarPrefixes: List[Symbol] = getKnownVariables.map(_.prefixsym)
    // tests for each PreAnyXov whether it or its lower case is part of the known prefixes
    val (declaredPolyXov, undeclaredPolyXov) = polyXov.partition(polyxov => {
      val xovPrefixSym = polyxov.prefixsym
      val lowercaseXovSym = Symbol(xovPrefixSym.name.toLowerCase())
      // A variable counts as declared if its prefix matches a known prefix as written or in
      // lowercase. This pairs with the lowercase twins added for flexible variables.
      knownVarPrefixes.contains(xovPrefixSym) || knownVarPrefixes.contains(lowercaseXovSym)
    })
    // the variables confirmed to be declared are the PreXov and those PreAnyXov with a declaration for their lowercase prefix
    allDeclaredPreXov = preXov ::: declaredPolyXov
    // undeclared variables determined through naming-convention are the other PreAnyXov
    allUndeclaredPreXov = undeclaredPolyXov

    // stores all used @-Annotations in this specification
    // since some are part of prespecLevel declarations, these are added separately
    val annotationPrePExprs = allPreExprs ::: preSpec.declarations.map(decl => decl.declarationProg)
    allPreAnnotations = annotationPrePExprs.flatMap(_.getAllPreAnnotations)
  }

  /*
   * Invalidates specification details
   */
  private def invalidateSpecificationDetails(): Unit = {
    _knownProcsL = Map()
    _knownProcsR = Map()
    allPreExprs = Nil
    allPreXov = Nil
    allDeclaredPreXov = Nil
    allUndeclaredPreXov = Nil
    allPreAnnotations = Nil
    // With the spec cleared, getKnownVariables and getASMName return Nil and None.
    _theSpec = None
    _thePreSpec = None
  }

  /**
   * Tries to determine the name of this specification, if it contains an ASM
   */
  def getASMName: Option[Symbol] = _theSpec match {
    case Some(spec) => spec match {
      case o: OOSpec                          => Some(o.name)
      case reducedasm: ReducedDataASMSpec     => Some(reducedasm.reduceddataasm.name)
      case renamedasm: DataASMRenamingSpec    => Some(renamedasm.renamedASM.name)
      // Only the three ASM-carrying spec kinds have a name here.
      case _                                  => None
    }
    case None => None
  }

  /**
   * Calculates a map of all known, visible procedures, linking their names to their procedures
   *
   * @return a map of all known procedure symbols (as String) referencing their procedure objects
   */
  private def calculateKnownProcsR: Map[String, Proc] = {
    val spec = _theSpec.get
    val regularProcs = spec.specsignature.proclist
    // toMap keeps the last pair for a key, so a shortcut name overrides a regular procedure of the
    // same name.
    val irregularProcs: List[(String, Proc)] = spec match {
      case oo: OOSpec => {
        // asm-cases
        val prefix: String = oo.name.name + "_"
        // e.g. in an OOSpec named "Stack", "Stack_push" is also reachable as "push".
        val asmProcs = regularProcs.filter(proc => proc.procsym.name.startsWith(prefix))
        // we have asm procedures! give them shortcut access:
        asmProcs.map(proc => (proc.procsym.name.substring(prefix.length), proc))
      }
      case _ => Nil
    }
    // pairs of procedure name and procedure; the asm shortcuts come after the regular names
    (regularProcs.map(proc => (proc.procsym.name, proc)) ::: irregularProcs).toMap
  }

  /**
   * Calculates a map of the procedures mapped by an instantiated specification on their symbol's name
   *
   * @return A map linking the procedure's symbol's name to their procedure object
   */
  private def calculateKnownProcsL: Map[String, Proc] = {
    _theSpec.get match {
      case mapspec: InstantiatedSpec5 => {
        // collect all procmaps into procedure-lists, collect their symbols
        val mappedProcs = mapspec.mapping.symmaplist.filterType[Procmap].map(pm => pm.proc)
        // returns a map of procedure name -> procedure
        mappedProcs.map(p => (p.procsym.name, p)).toMap
      }
      // Specs that are not instantiated map no procedures.
      case _ => Map()
    }
  }

  /*
   * Stores all expressions and variables in this specification, the latter separated into declared and undeclared
   */
  var allPreExprs: List[PreExpr] = Nil
  var allPreXov: List[PreAnyXov] = Nil
  var allDeclaredPreXov: List[PreAnyXov] = Nil
  var allUndeclaredPreXov: List[PreAnyXov] = Nil


  /*
   * Stores all uses of PreAnnotations (these determine @-Annotations) in this document
   */
  var allPreAnnotations: List[PreAnnotated] = Nil
}
