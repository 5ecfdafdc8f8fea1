package languageserver.parser

import kiv.parser._
import kivbasic.printer.{SymbolAndLocation, ZeroLocation}
import languageserver.KIVLanguageServer
import languageserver.documents.KIVSpecification

/**
  * Adds construction methods for tokens that occur in KIV specifications.
  */
trait KIVTokensSpecification extends KIVTokenBuilder {
  // The self-type means this trait can only be mixed into a KIVSpecification, which is where the
  // pre-spec and variable lists used below come from.
  this: KIVSpecification =>

  /**
   * Declared variables are inserted before undeclared ones, and each kind gets its own token
   * class.
   */
  override protected def addVariableTokens(tokenMap: TokenMap): Unit = {
    for (prexov <- allDeclaredPreXov) {
      val declVarToken = DeclaredVariableToken(prexov)
      insertEntry(declVarToken, tokenMap)
    }

    for (prexov <- allUndeclaredPreXov) {
      val undeclVarToken = UndeclaredVariableToken(prexov)
      insertEntry(undeclVarToken, tokenMap)
    }
  }

  override protected def addTypevarTokens(tokenMap: TokenMap): Unit = {
    // When no pre-spec is available, this and every other add method below inserts nothing.
    getThePreSpec match {
      case Some(preSpec) =>
        // Type variables with a zero location are dropped, so no token is built for a symbol
        // without a source position.
        val tyovs: List[PreTyOv] = preSpec.toplevelTypevars.filter(_.pretypevarsym.loc != ZeroLocation)
        KIVLanguageServer.logWarningMessage("Adding " + tyovs.length + " typevars for a specification.")
        for (tyOv <- tyovs) {
          insertEntry(TypevarToken(tyOv), tokenMap)
        }
      case None =>
    }
  }

  override protected def addSortTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // we need to consider both type variables and sort identifiers, as they are both contant symbols of sort arity 0
        for (tyOv <- preSpec.toplevelTypevars if tyOv.pretypevarsym.loc != ZeroLocation) {
          insertEntry(TypevarToken(tyOv), tokenMap)
        }

        // A PreComplexSpec also contributes the types of its generated data spec; any other spec
        // contributes only its own toplevel types.
        val specTycos: List[PreTyCo] = preSpec match {
          case preSpec: PreComplexSpec =>
            val allPreTypes = preSpec.toplevelTypes ::: preSpec.preGenDataSpec.toplevelTypes
            for {
              preType <- allPreTypes
              preTyco <- preType.pretycos
            } yield preTyco
          case preSpec =>
            val allPreTypes = preSpec.toplevelTypes
            for {
              preType <- allPreTypes
              preTyco <- preType.pretycos
            } yield preTyco
        }
        // Sort constructors at a zero location get no SortToken.
        for (tyco <- specTycos if tyco.pretycoloc != ZeroLocation) {
          insertEntry(SortToken(tyco), tokenMap)
        }
      case None =>
    }
  }

  override protected def addOperationTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // we have to distinguish between PreOpDef and PreOp.
        // PreOpDefs can have a 0 location (for whatever reason). In that case, the printing of operation tokens will probably fail.
        val opDefs = preSpec match {
          case preSpec: PreComplexSpec =>
            preSpec.toplevelOpdefs ::: preSpec.preGenDataSpec.toplevelOpdefs
          case preSpec =>
            preSpec.toplevelOpdefs
        }

        for (opdef <- opDefs) {
          opdef.location match {
            case None | Some(ZeroLocation) =>
              // TODO: should this be logged?
              // we ignore operations with 0 or undefined location.
              // These operations do occur in some specifications, for some reason.
              ()
            case Some(location) =>
              insertEntry(OperationDefinitionToken(opdef), tokenMap)
          }
        }

        // Operation usages are collected from every pre-expression, not only from definitions;
        // those without a location or at a zero location are skipped.
        val specOps = allPreExprs.flatMap(_.getAllPreOp)
        for (op <- specOps) {
          op.location match {
            case None | Some(ZeroLocation) =>
              ()
            case _ =>
              insertEntry(OperationToken(op), tokenMap)
          }
        }
      case None =>
    }
  }

  override protected def addProcedureTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // procedure definitions occur directly in the presignature of a specification.
        val specProcDefs = preSpec.optPresignature.map(_.procdeflist).getOrElse(List())
        for (procDef <- specProcDefs) {
          // Procedure definitions can have location 0 in the same way
          // operation definitions can. It seems to be okay to ignore them.
          procDef.location match {
            case None | Some(ZeroLocation) =>
              ()
            case Some(location) =>
              insertEntry(ProcedureDefinitionToken(procDef), tokenMap)
          }
        }

        // Other 'usages' of procedures, for example in programs themselves, need to be
        // obtained with the corresponding 'getAll' methods.
        val specProcs: List[PreProc] = preSpec.getAllPreProc(getKnownProcsL, getKnownProcsR)
        for (p <- specProcs if p.preprocloc != ZeroLocation) {
          insertEntry(ProcedureToken(p), tokenMap)
        }
      case None =>
    }
  }
  override protected def addSpecificationTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // these are annotations of the form 'include{...} SpecName'
        for (specloc <- preSpec.specifications) {
          val specNameToken = SpecificationNameToken(specloc.strloc)
          insertEntry(specNameToken, tokenMap)
        }

        // these are specification names that occur as part of a theorem import (primarily
        // within proofs)
        val theoremSpecNames = preSpec.allPreTheorems.flatMap(getSpecNamesFromTheorem)
        for (specName <- theoremSpecNames) {
          val specNameToken = SpecificationNameToken(specName)
          insertEntry(specNameToken, tokenMap)
        }

      case None =>
    }
  }

  // The name of a machine that occurs as part of its definition, together with
  // the names of its submachines.
  override protected def addMachineNameTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        // For a data ASM the machine's own name comes first, then its submachines; a reduced ASM
        // has only its name, and other specs produce no machine tokens.
        val machineNames: List[SymbolAndLocation] = preSpec match {
          case preDataASM: PreDataASMSpec =>
            preDataASM.asmname :: preDataASM.submachinelist
          case preReducedASM: PreReducedDataASMSpec =>
            List(preReducedASM.asmname)
          case _ =>
            List()
        }

        for (machineName <- machineNames) {
          val machineNameToken = MachineNameToken(machineName)
          insertEntry(machineNameToken, tokenMap)
        }
      case None =>
    }
  }

  // Labels can occur in each part of a specification, so labelDefs and labelRefs are part of this trait
  // as they can occur outside the proof part (the logic of where labels can 'point to' is not handled here)
  override protected def addLabelTokens(tokenMap: TokenMap): Unit = {
    getThePreSpec match {
      case Some(preSpec) =>
        for (lblDef <- preSpec.labelDefs) {
          val labelDefToken = LabelDefToken(lblDef.token)
          insertEntry(labelDefToken, tokenMap)
        }

        for (lblRef <- preSpec.labelRefs) {
          val labelRefToken = LabelRefToken(lblRef.token)
          insertEntry(labelRefToken, tokenMap)
        }
      case None =>
    }
  }

}
