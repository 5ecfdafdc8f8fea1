// Stand-in for the proof system's kiv.parser ASM specification trees (see README, "Stand-in"). This
// language produces none of them: they hold only the fields that the language server reads.
package kiv.parser

import kiv.expr.Type
import kivbasic.printer.{StringAndLocation, SymbolAndLocation}

abstract class PreComplexSpec extends PreSpec {
  def preGenDataSpec: PreGenDataSpec
}

abstract class PreGenDataSpec {
  def toplevelTypes: List[PreType]
  def toplevelOpdefs: List[PreSigOp]
  def toplevelExprs: List[PreExpr]
  def specKeywords: List[StringAndLocation]
}

case class PreNamedInvariant(name: StringAndLocation)
case class PreDataASMType(namedInvariants: List[PreNamedInvariant])
case class PreASMDecl(typ: Any)
case class PreDeclWA(preASMDecls: List[PreASMDecl])

abstract class PreDataASMSpec extends PreSpec {
  def asmname: SymbolAndLocation
  def submachinelist: List[SymbolAndLocation]
  def dataasmtype: PreDataASMType
  def declsWA: List[PreDeclWA]
}

abstract class PreReducedDataASMSpec extends PreSpec {
  def asmname: SymbolAndLocation
  def dataasmtype: PreDataASMType
  def contracts: List[Any]
}

case class PreAuxiliaryOperation(name: Any, invNames: List[StringAndLocation], typ: Type, kind: Any)
case class PreAuxiliaryContractRestatement(name: Any, kind: Any, invNames: List[StringAndLocation], a: Any, b: Any,
                                           c: Any, d: Any, e: Any)
