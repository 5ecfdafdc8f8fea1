// Stand-in for the proof system's kiv.parser unit trees (see README, "Stand-in"): theorems,
// patterns, specifications and modules as the parser reads them.
package kiv.parser

import kiv.expr.Type
import kiv.module.{AnyModule, Module}
import kiv.prog.{Proc, Proctype}
import kivbasic.printer.{Location, SourceLocation, StringAndLocation, SymbolAndLocation, ZeroLocation}

case class PreFl1(fmas: List[PreExpr])

case class PreSeq(ant: PreFl1, suc: PreFl1) {
  /** The sequent as a kiv.proof.Seq. */
  lazy val resseq: AnyRef = kiv.proof.Seq(ant.fmas, suc.fmas)
}

case class PreLemmaVariant(variantName: StringAndLocation)

sealed abstract class PreTheorem {
  def theoremname: StringAndLocation
  def getAllPreExprs: List[PreExpr]
  def keywordTokens: List[StringAndLocation]
  def theoremComment: StringAndLocation
  def prelemmavariants: List[PreLemmaVariant]
}

/** name : sequent [used for : ...] [comment: ...]; theoremComment is at ZeroLocation where there is none. */
case class PreSeqTheorem(theoremname: StringAndLocation, preseq: PreSeq, preusedfors: List[StringAndLocation],
                         theoremComment: StringAndLocation, keywordTokens: List[StringAndLocation],
                         prelemmavariants: List[PreLemmaVariant], theoremloc: Location) extends PreTheorem {
  def getAllPreExprs: List[PreExpr] = preseq.ant.fmas ::: preseq.suc.fmas
}

/** Contract theorems; this language has none. */
abstract case class PreContractTheorem(theoremname: StringAndLocation, kind: Any, optSpecName: Option[StringAndLocation],
                                       a: Any, b: Any, c: Any, d: Any, e: Any, f: Any) extends PreTheorem

case class PreTheoremList(lemmasKeyword: StringAndLocation, pretheoremlist: List[PreTheorem])

case class PrePattern(keywordTokens: List[StringAndLocation], name: StringAndLocation, fromSpec: Option[StringAndLocation],
                      preseq: PreSeq, comment: Option[StringAndLocation]) {
  def getAllPreExprs: List[PreExpr] = preseq.ant.fmas ::: preseq.suc.fmas
  def theoremNamesOfPattern: List[StringAndLocation] = List(name)
  def specNamesOfPattern(): List[StringAndLocation] = fromSpec.toList
  def commentsOfPattern: List[StringAndLocation] = comment.toList
}

case class PrePatternList(patternsKeyWord: StringAndLocation, prepatternlist: List[PrePattern])

/** A spec named after using, export or import. */
case class PreSpecName(strloc: StringAndLocation)

case class PreSigTyCo(symloc: SymbolAndLocation) extends SourceLocation {
  def location: Option[Location] = Some(symloc.loc)
}

case class PreSigOp(symloc: SymbolAndLocation, typ: Type, optdomain: Option[Type]) extends SourceLocation {
  def opdefsym: Symbol = symloc.sym
  def location: Option[Location] = Some(symloc.loc)
}

case class PreSigProc(symloc: SymbolAndLocation, preproctype: Proctype) extends SourceLocation {
  def location: Option[Location] = Some(symloc.loc)
}

case class Presignature(procdeflist: List[PreSigProc])

/** A procedure declaration: its head, parameters and body. */
case class PreDeclaration(head: PreProc, params: List[PreExpr], declarationProg: PreProg)

/** What specifications and modules give; every list is in source order. */
trait PreUnit {
  def keywordTokens: List[StringAndLocation]
  def specifications: List[PreSpecName]
  def toplevelTypeDefs: List[PreSigTyCo]
  /** The types written in the signature sections. */
  def signatureTypes: List[PreType]
  def toplevelOpdefs: List[PreSigOp]
  def toplevelProcdefs: List[PreSigProc]
  def axioms: List[PreTheorem]
  def declarations: List[PreDeclaration]

  private def ofDeclarations(decl: PreDeclaration): List[PreExpr] = decl.params ::: maximalExprs(decl.declarationProg)
  private def maximalExprs(pexpr: PrePExpr): List[PreExpr] = pexpr match {
    case expr: PreExpr => List(expr)
    case _ => pexpr.parts.sortBy(_.startPos).flatMap(maximalExprs)
  }
  private def theoremExprs: List[PreExpr] = axioms.flatMap(_.getAllPreExprs)

  lazy val toplevelExprs: List[PreExpr] = theoremExprs ::: declarations.flatMap(ofDeclarations)
  /** The types written in the signature sections, then those written in the expressions. */
  lazy val toplevelTypes: List[PreType] = signatureTypes ::: toplevelExprs.flatMap(_.getAllPreTypes)
  def toplevelTypevars: List[PreTyOv] = toplevelTypes.flatMap(_.pretypevars)
  def toplevelStrings: List[PreNumstring] = toplevelExprs.flatMap(_.getAllPreNumstring)
  def toplevelNumerals: List[PreNumint] = toplevelExprs.flatMap(_.getAllPreNumint)
  def toplevelDeclarations: List[PreDeclaration] = declarations
  def optPresignature: Option[Presignature] = Some(Presignature(toplevelProcdefs))
  def allPreTheorems: List[PreTheorem] = axioms
  def theoremNames: List[StringAndLocation] = axioms.map(_.theoremname)
  def kivComments: List[StringAndLocation] = axioms.map(_.theoremComment).filter(_.loc != ZeroLocation)
  def progTokens: List[StringAndLocation] = (theoremExprs ::: declarations.map(_.declarationProg)).flatMap(_.progTokens)

  /** The procedures of the declaration heads and of every call that is known. */
  def getAllPreProc(knownProcsL: Map[String, Proc], knownProcsR: Map[String, Proc]): List[PreProc] =
    declarations.map(_.head) ::: (theoremExprs ::: declarations.map(_.declarationProg))
      .flatMap(_.getAllPreProc(knownProcsL, knownProcsR))

  // This language has no labels, annotations or ASM names.
  def labelDefs: List[PreLabel] = Nil
  def labelRefs: List[PreLabel] = Nil
  def labelTokens: List[PreLabel] = Nil
  def specassertions: List[PreAssertions] = Nil
  def asmNames: List[StringAndLocation] = Nil
  def nameTokens: List[StringAndLocation] = Nil
}

/** A specification, or the sections of a module. */
abstract class PreSpec extends PreUnit

case class PreSpecSections(keywordTokens: List[StringAndLocation], specifications: List[PreSpecName],
                           toplevelTypeDefs: List[PreSigTyCo], signatureTypes: List[PreType], toplevelOpdefs: List[PreSigOp],
                           toplevelProcdefs: List[PreSigProc], axioms: List[PreTheorem],
                           declarations: List[PreDeclaration]) extends PreSpec

sealed abstract class PreAnyModule extends PreUnit {
  def module: AnyModule
}

/** A module: export and import specs, and its sections read as preinstspec. */
case class PreModule(module: Module, preinstspec: PreSpec, moduleKeywords: List[StringAndLocation],
                     specifications: List[PreSpecName]) extends PreAnyModule {
  def keywordTokens: List[StringAndLocation] = moduleKeywords
  def toplevelTypeDefs: List[PreSigTyCo] = preinstspec.toplevelTypeDefs
  def signatureTypes: List[PreType] = preinstspec.signatureTypes
  def toplevelOpdefs: List[PreSigOp] = preinstspec.toplevelOpdefs
  def toplevelProcdefs: List[PreSigProc] = preinstspec.toplevelProcdefs
  def axioms: List[PreTheorem] = preinstspec.axioms
  def declarations: List[PreDeclaration] = preinstspec.declarations
}

/** State modules; this language has none. */
abstract class PreStateModule extends PreAnyModule
