/*
 * Fills a TokenMap with semantic tokens for a KIV module by overriding each hook of
 * KIVTokenBuilder, one hook per token kind. Every hook writes through insertEntry into the map it
 * is given. Apart from variables, the hooks read the parsed module from getThePreMod and add
 * nothing when it is None. Entries are skipped when their location is missing or equals
 * ZeroLocation, so each token comes from an element that has a position.
 */
package languageserver.parser

import kivbasic.printer.ZeroLocation
import languageserver.documents._

/**
 * The self-type restricts this trait to KIVModule instances, whose parsed data the hooks read.
 */
trait KIVTokensModule extends KIVTokenBuilder {
  this : KIVModule =>

  /**
   * Unlike the other hooks, this one does not consult getThePreMod and does no location filtering,
   * so every declared and undeclared pre-variable yields one token.
   */
  override protected def addVariableTokens(tokenMap : TokenMap) : Unit = {
    allDeclaredPreXov.foreach(prexov => {
      val declVarToken = DeclaredVariableToken(prexov)
      insertEntry(declVarToken, tokenMap)
    })

    allUndeclaredPreXov.foreach(prexov => {
      val undeclVarToken = UndeclaredVariableToken(prexov)
      insertEntry(undeclVarToken, tokenMap)
    })
  }

  /**
    * Manually creates sort tokens from a module's sort definitions and the type constructors
    * of the module's toplevel types
    * @param tokenMap The token map to add the tokens for the user-defined sorts of a module to
    */
  override protected def addSortTokens(tokenMap : TokenMap) : Unit = {
    getThePreMod match {
      case Some(preMod) => {
        preMod.toplevelTypeDefs.foreach(typeDef => {
          val typeDefLocation = typeDef.location
          // Both None and Some(ZeroLocation) fall through without a token, so only a definition
          // with a real location gets a SortDefinitionToken.
          typeDefLocation match {
            case None =>
            case Some(ZeroLocation) =>
            case Some(realLoc) => insertEntry(SortDefinitionToken(typeDef), tokenMap)
          }
        })

        // Each toplevel type may contribute several type constructors; a type with two
        // constructors, both located, yields two SortTokens.
        val modTycos = preMod.toplevelTypes.flatMap(ty => ty.pretycos)
        modTycos.foreach(tyco => {
          val location = tyco.pretycoloc

          // pretycoloc is not an Option here, so the only case to reject is ZeroLocation.
          if(location != ZeroLocation) {
            insertEntry(SortToken(tyco), tokenMap)
          }

        })
      }
      case _ =>
    }
  }

  override protected def addTypevarTokens(tokenMap : TokenMap) : Unit = {
    getThePreMod match {
      case Some(preMod) => {
        preMod.toplevelTypevars.foreach(tyOv => {
          val location = tyOv.pretypevarsym.loc
          if(location != ZeroLocation) {
            insertEntry(TypevarToken(tyOv), tokenMap)
          }
        })
      }
      case None =>
    }
  }

  override protected def addOperationTokens(tokenMap : TokenMap) : Unit = {
    getThePreMod match {
      case Some(preMod) => {
        preMod.toplevelOpdefs.foreach(opdef => {
          val opDefLocation = opdef.location
          opDefLocation match {
            case None =>
            case Some(ZeroLocation) =>
            case Some(realLoc) => insertEntry(OperationDefinitionToken(opdef), tokenMap)
          }
        })

        // Operations are collected from allPreExprs rather than from preMod, yet they are still
        // added only inside the Some branch.
        val modOps = allPreExprs.flatMap(expr => expr.getAllPreOp)
        modOps.foreach(op => op.location match {
          case None =>
          case Some(ZeroLocation) =>
          case Some(realLoc) => insertEntry(OperationToken(op), tokenMap)
        })
      }
      case _ =>
    }
  }

  override protected def addProcedureTokens(tokenMap : TokenMap) : Unit = {
    getThePreMod match {
      case Some(preMod) => {
        // Procedure lookup needs both known-procedure maps of the module.
        val modProcs = preMod.getAllPreProc(getKnownProcsL, getKnownProcsR)
        // Procedure uses at ZeroLocation are dropped before their tokens are built.
        modProcs.filterNot(p => p.preprocloc == ZeroLocation).foreach(proc => insertEntry(ProcedureToken(proc), tokenMap))

        val modProcDefs = preMod.toplevelProcdefs
        modProcDefs.foreach(procDef => {
          val procDefLocation = procDef.location
          procDefLocation match {
            case None =>
            case Some(ZeroLocation) =>
            case Some(realLoc) => insertEntry(ProcedureDefinitionToken(procDef), tokenMap)
          }
        })
      }
      case _ =>
    }
  }

  /**
    * Directly adds semantic tokens derived from a module's specification construct
    * (as well as theorems contained within the module)
    * @param tokenMap The token map to add the tokens for the spec construct to
    */
  override protected def addSpecificationTokens(tokenMap : TokenMap) : Unit = {
    getThePreMod match {
      case Some(preMod) => {
        val specifications = preMod.specifications

        specifications.foreach(specloc => {
          val specNameToken = SpecificationNameToken(specloc.strloc)
          insertEntry(specNameToken, tokenMap)
        })

        // Specification names referenced by theorems are added after the declared specifications.
        val theoremSpecNames = preMod.allPreTheorems.flatMap(theorem => getSpecNamesFromTheorem(theorem))
        theoremSpecNames.foreach(specName => {
          val specNameToken = SpecificationNameToken(specName)
          insertEntry(specNameToken, tokenMap)
        })
      }
      case _ =>
    }
  }

  /**
   * Modules add no machine name tokens.
   */
  override protected def addMachineNameTokens(tokenMap : TokenMap) : Unit = ()

  override protected def addLabelTokens(tokenMap : TokenMap) : Unit = {
    getThePreMod match {
      case Some(preMod) => {
        // Label definitions
        preMod.labelDefs.foreach(lblDef => {
          // Label definitions and references wrap the token stored on each entry rather than
          // building one from a location.
          val labelDefToken = LabelDefToken(lblDef.token)
          insertEntry(labelDefToken, tokenMap)
        })

        // Label references
        preMod.labelRefs.foreach(lblRef => {
          val labelRefToken = LabelRefToken(lblRef.token)
          insertEntry(labelRefToken, tokenMap)
        })
      }
      case _ =>
    }
  }
}
