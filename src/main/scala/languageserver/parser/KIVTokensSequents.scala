package languageserver.parser

import kiv.prog.Proc
import kivbasic.printer.ZeroLocation
import languageserver.documents._

/**
 * Token collection for sequents. The self-type restricts mixing in to KIVSequents.
 */
trait KIVTokensSequents extends KIVTokenBuilder {
  this : KIVSequents =>

  override protected def addVariableTokens(tokenMap : TokenMap) : Unit = {
    // Declared variables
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
   * Sequents contribute no type variable tokens.
   */
  override protected def addTypevarTokens(tokenMap : TokenMap) : Unit = {

  }

  /**
    * Manually creates sort tokens from the type constructors used in the expressions
    * of the sequents
    * @param tokenMap The token map to add the sort tokens of the sequents to
    */
  override protected def addSortTokens(tokenMap : TokenMap) : Unit = {
    val sequentTypes = allPreExprs.flatMap(expr => expr.getAllPreTypes)
    val sequentTycos = sequentTypes.flatMap(ty => ty.pretycos)
    sequentTycos.foreach(tyco => {
      tyco.pretycoloc match {
        // ZeroLocation starts with a capital letter, so this case compares by equality. A
        // lowercase name here would bind every value and suppress all sort tokens.
        case ZeroLocation =>
        case realLoc => insertEntry(SortToken(tyco), tokenMap)
      }
    })
  }

  /**
    * Manually adds operation tokens derived from all operations found within the expressions
    * of the sequents
    * @param tokenMap The token map to add the operation tokens of the sequents to
    */
  override protected def addOperationTokens(tokenMap : TokenMap) : Unit = {
    val sequentOps = allPreExprs.flatMap(expr => expr.getAllPreOp)
    // Operations with no location, or at ZeroLocation, are skipped.
    sequentOps.foreach(op => op.location match {
      case None =>
      case Some(ZeroLocation) =>
      case Some(realLoc) => insertEntry(OperationToken(op), tokenMap)
    })
  }

  override protected def addProcedureTokens(tokenMap : TokenMap) : Unit = {
    val kivUnit = this.getKIVUnit
    // Procedures resolve against the right-hand known-procedure map of the enclosing unit. An
    // empty map is used when there is no unit or the unit is neither a specification nor a module.
    val knownProcsR : Map[String, Proc] = kivUnit match {
      case Some(document) =>
        document match {
          case kivSpec: KIVSpecification => kivSpec.getKnownProcsR
          case kivMod: KIVModule => kivMod.getKnownProcsR
          case _ => Map()
        }
      case None => Map()
    }

    val sequentProcs = allPreExprs.flatMap(expr => expr.getAllPreProc(knownProcsR))
    sequentProcs.filterNot(p => p.preprocloc == ZeroLocation).foreach(proc => insertEntry(ProcedureToken(proc), tokenMap))
  }

  /**
    * Directly adds semantic tokens derived from the theorems of the sequents
    * @param tokenMap The token map to add the tokens from the theorems to
    */
  override protected def addSpecificationTokens(tokenMap : TokenMap) : Unit = {
    // Specification names come only from the sequents' theorems.
    val theoremSpecNames = preTheorems.pretheoremlist.flatMap(theorem => getSpecNamesFromTheorem(theorem))
    theoremSpecNames.foreach(specName => {
      val specNameToken = SpecificationNameToken(specName)
      insertEntry(specNameToken, tokenMap)
    })
  }

  // Sequents contribute no machine name tokens
  override protected def addMachineNameTokens(tokenMap : TokenMap) : Unit = ()

  // Sequents contribute no label tokens
  override protected def addLabelTokens(tokenMap : TokenMap) : Unit = ()

}
