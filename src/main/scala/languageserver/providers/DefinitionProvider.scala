package languageserver.providers

import java.util

import kiv.expr.TyCo
import kiv.signature.Sigentry
import kivbasic.printer.StringAndLocation
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import languageserver.parser.{KIVToken, LabelDefToken, LabelRefToken, MachineNameToken, OperationDefinitionToken, OperationToken, ProcedureDefinitionToken, ProcedureToken, SortDefinitionToken, SortToken, SpecificationNameToken, TypevarToken, VariableToken}
import languageserver.project.{KIVProject, KIVWorkspace}
import languageserver.util.KIVLanguageServerException
import org.eclipse.lsp4j.{Location, Position, Range}

/**
  * Singleton object for the [[DefinitionProvider]] trait.
  */
object DefinitionProvider {
  val zeroPosition = new Position(0, 0)
  val zeroRange = new Range(zeroPosition, zeroPosition)
}

/**
  * A virtual document that provides jump-to definition information of KiV entities for an URI.
  *
  */
trait DefinitionProvider { this: KIVDocument =>

  /**
    * Return definition location for an entity at a specific line and column in the document.
    *
    * @param position LSP objects specifying the position that was clicked if the jump-to-definition request was made.
    * @return The location (as LSP object) of the definition of the entity, if found. An internal error, if
    *         the KiV document was not initialized correctly. An empty array, if no entity at the given position exists.
    */
  def getDefinitionLocations(position: Position): util.List[Location] = {

    // Tokens are built before the lookup. If the table is still empty afterwards, this is treated
    // as an internal error rather than "nothing found".
    buildKIVTokens()
    if (kivTokensPerLine.isEmpty) throw KIVLanguageServerException(
      "INTERNAL ERROR: token information of document '"+this.uri+"' was not initialized properly!")

    var matchingToken = findEntryAtPosition(position)
    // An empty list, not null, tells the client that no definition exists at this position.
    if (matchingToken.isEmpty) new util.ArrayList[Location]()
    else {
      val theSearchToken : KIVToken = matchingToken.get
      findDefinitionsForToken(theSearchToken)
    }
  }

  /**
    * Find defining entities for a specific [[languageserver.parser.KIVToken]] and return their locations (if existing).
    *
    * This will include the signature of the current project and all loaded libaries.
    *
    * @param kivToken The KiV token to find the definition for.
    * @return The list of [[org.eclipse.lsp4j.Location]] objects pointing to the definitions of the entities.
    */
  private def findDefinitionsForToken(kivToken: KIVToken): util.List[Location] = {
    // getProject opens the document's project if needed and loads its development graph.
    val kivProject : KIVProject = KIVWorkspace.getProject(this.projectUri)
    val results : util.List[Location] = new util.ArrayList[Location]()
    kivToken match {
      case SpecificationNameToken(StringAndLocation(specName,_)) =>
        findSpec(specName,kivProject).foreach(loc => results.add(loc))
        return results
      case OperationToken(preop) =>
        // The defining specification is looked up in the signature map of this document's unit. A
        // miss is only logged and yields no location.
        val definingSpec : Option[String] = findDefiningSpecOfSigentry(preop.op, kivProject)
        if (definingSpec.isEmpty) {
          KIVLanguageServer.logErrorMessage("ERROR: Could not find specification defining operation '"
            +preop.op+"'!")
        } else {
          findSpec(definingSpec.get,kivProject).foreach(loc => results.add(loc))
        }
      case SortToken(pretyco) =>
        val definingSpec : Option[String] = findDefiningSpecOfSigentry(TyCo(pretyco.pretycosym,pretyco.pretycoarity), kivProject)
        if (definingSpec.isEmpty) {
          KIVLanguageServer.logErrorMessage("ERROR: Could not find specification defining sort '"
            +pretyco.pretycosym.name+"'!")
        } else {
          findSpec(definingSpec.get,kivProject).foreach(loc => results.add(loc))
        }
      case ProcedureToken(preproc) =>
        val definingSpec : Option[String] = findDefiningSpecOfSigentry(preproc.proc, kivProject)
        if (definingSpec.isEmpty) {
          KIVLanguageServer.logErrorMessage("ERROR: Could not find specification defining procedure '"
            +preproc.proc.procsym+"'!")
        } else {
          findSpec(definingSpec.get,kivProject).foreach(loc => results.add(loc))
        }
      case _: VariableToken =>
        KIVLanguageServer.logInfoMessage("Definition request for variable '"+kivToken.stringPresentation
          +"' currently not supported.")
      // Unsupported token kinds are logged at info level and produce an empty result.
      case LabelRefToken(_) =>
        KIVLanguageServer.logInfoMessage("Definition request for label '"+kivToken.stringPresentation
          +"' currently not supported.")
      case MachineNameToken(_) =>
        KIVLanguageServer.logInfoMessage("Definition request for machine '"+kivToken.stringPresentation
          +"' currently not supported.")
      // Definition-site tokens and type variables produce no locations and no log message.
      case SortDefinitionToken(_) => ()
      case OperationDefinitionToken(_) => ()
      case ProcedureDefinitionToken(_) => ()
      case LabelDefToken(_) => ()
      case TypevarToken(_) => ()
    }
    results
  }

  /**
    * Find a spec and return its location.
    *
    * @param specName The name of the specification.
    * @param kivProject The project in scope.
    * @return The [[Location]] object if the spec was found.
    */
  private def findSpec(specName: String,kivProject: KIVProject): Option[Location] = {
    val optLibrary = kivProject.getLibraryNameForSpec(specName)
    val theProjectToSearch : Option[KIVProject] =
      // A specification that maps to no library is searched in the current project itself.
      if (optLibrary.isEmpty) Some(kivProject)
      else KIVWorkspace.getLibraryProject(optLibrary.get)
    if (theProjectToSearch.isEmpty) {
      KIVLanguageServer.logErrorMessage("ERROR: Could not find a project containing specification '"+specName+"'!")
      None
    } else {
      val specFile = theProjectToSearch.get.getSpecificationFile(specName)
      // The file path is derived from the specification name, so it is checked on disk before a
      // location is returned.
      if (specFile.exists()) {
        Some(new Location(specFile.toURI.toString,DefinitionProvider.zeroRange))
      } else {
        KIVLanguageServer.logErrorMessage("ERROR: Determined specification file '"+specFile.toString
          +"' of specification '"+specName+"' does not exist!")
        None
      }
    }
  }

  /**
    * Find the defining specification for signature entries (sorts, operations, procedures).
    *
    * @param sigentry The KiV representation of the signature entity.
    * @param kivProject The project in scope.
    * @return The name of the specification, if existing.
    */
  private def findDefiningSpecOfSigentry(sigentry: Sigentry, kivProject: KIVProject): Option[String] = {
    // A sigentry missing from the map gives None, which the caller logs as an error.
    val sigentryDefSpecs : Map[Sigentry,String] = kivProject.getSignatureEntriesDefSpecs(this.unitName)
    sigentryDefSpecs.get(sigentry)
  }

}
