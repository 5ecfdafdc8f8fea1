package languageserver.parser

import kiv.prog.Proc
import kivbasic.printer.ZeroLocation
import languageserver.documents._

/**
 * Token collection for pattern specifications. The self-type restricts mixing in to KIVPatterns.
 */
trait KIVTokensPatterns extends KIVTokenBuilder {
  this : KIVPatterns =>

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
   * Patterns contribute no type variable tokens.
   */
  override protected def addTypevarTokens(tokenMap : TokenMap) : Unit = {

  }

  /**
    * Manually creates sort tokens from the type constructors used in the expressions
    * of a pattern specification
    * @param tokenMap The token map to add the sort tokens of a pattern specification to
    */
  override protected def addSortTokens(tokenMap : TokenMap) : Unit = {
    // Only type constructors used in expressions are scanned; no type definitions are read.
    val sequentTypes = allPreExprs.flatMap(expr => expr.getAllPreTypes)
    val sequentTycos = sequentTypes.flatMap(ty => ty.pretycos)
    sequentTycos.foreach(tyco => {
      val location = tyco.pretycoloc

      // Constructors located at ZeroLocation get no token.
      if(location != ZeroLocation) {
        insertEntry(SortToken(tyco), tokenMap)
      }

    })
  }

  /**
    * Manually adds operation tokens derived from all operations found within the expressions
    * of a pattern specification
    * @param tokenMap The token map to add the operation tokens of a pattern specification to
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
    // Procedures resolve against the right-hand known-procedure map of the enclosing unit. With no
    // unit, or with a unit that is neither a specification nor a module, an empty map is passed
    // instead.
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
    // Procedures at ZeroLocation are dropped before insertion.
    sequentProcs.filterNot(p => p.preprocloc == ZeroLocation).foreach(proc => insertEntry(ProcedureToken(proc), tokenMap))
  }

  /**
    * Directly adds tokens derived from a specification's pattern construct (if present)
    * @param tokenMap The token map to add the tokens of the pattern constructs to
    */
  override protected def addSpecificationTokens(tokenMap : TokenMap) : Unit = {
    // Specification names come only from the pattern list. An empty list adds nothing.
    val patternSpecNames = prePatterns.prepatternlist.flatMap(pattern => pattern.specNamesOfPattern())
    patternSpecNames.foreach(specName => {
      val specNameToken = SpecificationNameToken(specName)
      insertEntry(specNameToken, tokenMap)
    })
  }

  // Patterns contribute no machine name tokens
  override protected def addMachineNameTokens(tokenMap : TokenMap) : Unit = ()

  // Patterns contribute no label tokens
  override protected def addLabelTokens(tokenMap : TokenMap) : Unit = ()
}
