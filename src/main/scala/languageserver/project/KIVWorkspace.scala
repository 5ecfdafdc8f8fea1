package languageserver.project

import kiv.fileio.file
import kiv.fileio.Project
import kiv.gui.file.load_cosi_projects_file_til_ok
import kiv.util.GlobalOptions
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument
import java.io.File
import java.net.URI
import scala.collection.mutable

/**
  * Object containing information about the current workspace of the KiV language server, i.e., all the files and
  * projects currently opened in the IDE.
  *
  * The workspace only contains a single KiV home directory (initialized via [[GlobalOptions]])
  * containing all libraries (i.e., cosi projects) to use.
  *
  * The workspace maintains a list of libraries -- extracted from the 'projects' file in the KiV home directory. It
  * also maintains a list of opened documents and projects in the current language server session. If a document is
  * opened, it is assigned to its associated project (derived from the documents URI) and kept in sync with the
  * contents shown in the IDE (see [[KIVDocument]]).
  *
  */
object KIVWorkspace {

  /** The location of the KiV home directory for the current workspace. */
  private var kivHome : String = GlobalOptions.get_kiv_home()

  /** Mapping of library name to library path in the current workspace. */
  private val libraries: mutable.Map[String, String] = new mutable.HashMap[String, String]()

  /** Documents opened in the current session of the workspace. */
  private val openDocuments: mutable.Map[File, KIVDocument] = mutable.HashMap()

  /** Projects opened in the current session of the workspace. */
  private val openProjects: mutable.Map[URI, KIVProject] = mutable.HashMap()

  /**
    * Set the directory of the KiV home directory. This function is triggered from the IDE and updates project
    * (and thereby library) information of the current workspace as well.
    *
    * @param newKivHomeDir The new KiV home directory of the current workspace.
    */
  def setKivHome(newKivHomeDir : String): Unit = {
    // The home directory is assigned first because projectsFile is derived from kivHome, so
    // refreshLibraries reads the projects file of the new home.
    kivHome = newKivHomeDir
    refreshLibraries() // update library information
  }

  /**
    * Returns the java-identifier 'File' object of the 'projects' directory of the KiV home directory.
    *
    * @return the projects directory
    */
  def projectsDir: File = new File(kivHome,"projects")

  /**
    * Returns the java-identifier 'File' object of the 'projects' file containing the list of libraries located in the
    * 'projects' directory of the KiV home directory.
    *
    * @return the projects file
    */
  def projectsFile: File = new File(projectsDir,"projects")

  /**
    * Get the document object for a file. Either obtain an already opened document from the list of open documents or
    * open and parse a new document.
    *
    * @param file The java-identifier 'File' object of the document.
    * @return The corresponding document object or None if the file is not a valid KIV file.
    */
  def getDocument(file: File): Option[KIVDocument] = this.synchronized {
    openDocuments.get(file) match {
      case Some(openDocument) => Some(openDocument) // If the document is listed as open document, return it.
      case None => // otherwise, open a new document
        val kivDoc = KIVDocument.loadAndParse(file)
        // In stateless mode the parsed document is returned but never stored or assigned to a
        // project, so every call parses the file again.
        if (!KIVLanguageServer.STATELESS && kivDoc.nonEmpty) { // in 'stateless' mode, only load documents without saving the state
          openDocuments += (file -> kivDoc.get)
          addDocumentToProject(kivDoc.get)
        }
        kivDoc
    }
  }

  /**
    * Update the content of an open document with the text provided via LSP.
    *
    * @param file The java-identifier 'File' object of the document.
    * @param updatedText The updated text content of the document.
    */
  def updateDocument(file: File, updatedText: String): Unit = {
    // Splits on both LF and CRLF. The limit of -1 keeps trailing empty strings, so "a\n" gives
    // ["a", ""] and a final empty line survives.
    val newTextLines = updatedText.split("\\r?\\n",-1)
    updateDocument(file,newTextLines)
  }

  /**
    * Update the line-by-line content of an open document.
    *
    * @param file The java-identifier 'File' object of the document.
    * @param updatedText The updated lines of the document.
    */
  def updateDocument(file: File, updatedText: Array[String]): Unit = this.synchronized {
    if (!KIVLanguageServer.STATELESS) {
      openDocuments.get(file) match {
      case Some(openDocument) =>
        openDocument.setDocumentText(updatedText)
      case None => // document is opened and currently not listed as open document
        // A document not yet tracked is parsed from the given lines, and stored in openDocuments
        // only if parsing yields a document. A None result stores nothing.
        val newDoc = KIVDocument.parseFileContent(file,updatedText)
        if (newDoc.nonEmpty) openDocuments += (file -> newDoc.get)
      }
    }
  }

  /**
    * Close a document in the current workspace, i.e., drop it from the list of open documents.
    *
    * @param file The java-identifier 'File' object of the document.
    */
  def closeDocument(file: File): Unit = this.synchronized {
    if (openDocuments.isDefinedAt(file)) {
      // The project is updated before the entry is removed, because openDocuments(file) would
      // throw once the file is gone from the map.
      dropDocumentFromProject(openDocuments(file))
      openDocuments -= file
    }
  }

  /**
    * Checks whether a project is active in the current session by checking the URI against the list of projects of the
    * current workspace.
    *
    * @param uri The URI of the project.
    */
  def isActiveProject(uri: URI): Boolean = {
    openProjects.isDefinedAt(uri)
  }

  /**
    * Return the KiV project object for a project URI. First checks, whether a project with the given URI is already
    * opened in the current session. Otherwise, creates the project, assigns it to the list of open projects and loads
    * its development graph.
    *
    * @param uri The URI of the project.
    */
  def getProject(uri: URI): KIVProject = this.synchronized {
    // Check and insert run under the lock, so each URI gets exactly one KIVProject and its
    // development graph is loaded only when it is created.
    if (!openProjects.isDefinedAt(uri)) {
      openProjects += (uri -> new KIVProject(new File(uri)))
      openProjects(uri).loadDevgraph(reload = false)
    }
    openProjects(uri)
  }

  /**
    * Assigns a KiV document to its [[KIVProject]]. If the project is currently not opened in the current session, open
    * the project.
    *
    * @param kivDoc The [[KIVDocument]] object of the document.
    */
  private def addDocumentToProject(kivDoc: KIVDocument): Unit = {
    val projectUri = kivDoc.projectUri
    // Runs inside getDocument's synchronized block. The first document of a project opens it and
    // loads its development graph.
    if (!openProjects.isDefinedAt (projectUri) ) {
      openProjects += (projectUri -> new KIVProject (new File (projectUri) ) )
      openProjects(projectUri).loadDevgraph(reload = false)
    }
    openProjects(projectUri).openDocument(kivDoc)
  }

  /**
    * Drops a KiV document from its [[KIVProject]]. If the project has no open documents left, drop the project.
    *
    * @param kivDoc The [[KIVDocument]] object of the document.
    */
  private def dropDocumentFromProject(kivDoc: KIVDocument): Unit = {
    val projectUri = kivDoc.projectUri
    if (openProjects.isDefinedAt (projectUri) ) {
      openProjects(projectUri).closeDocument(kivDoc)
      // The project is dropped once its last document closes. A later request creates it again and
      // reloads the development graph.
      if (!openProjects(projectUri).openDocumentsRemaining) openProjects -= projectUri
    }
  }

  /**
    * Get the corresponding [[KIVProject]] object of a library.
    *
    * @param libName The name of the library project.
    * @return The corresponding [[KIVProject]] object or None, if the library does not exist.
    */
  def getLibraryProject(libName: String): Option[KIVProject] = {
    // The libraries map is filled only by refreshLibraries, which only setKivHome calls. Until
    // then every lookup ends here with a warning.
    val optLibPath = libraries.get(libName)
    if (optLibPath.isEmpty) {
      KIVLanguageServer.logWarningMessage("WARNING: Could not find location of library '"+libName+"'!")
      return None
    }
    // The stored library path is resolved through resolveKIVPath before the existence check, so
    // the check applies to the resolved directory.
    val libraryDir = file.resolveKIVPath(optLibPath.get)
    if (!libraryDir.exists()) {
      KIVLanguageServer.logWarningMessage("WARNING: Library directory '"+libraryDir.toString+"' does not exist!")
      return None
    }
    Some(getProject(libraryDir.toURI))
  }

  /**
    * Helper function to update the library information of the workspace from the projects file.
    */
  private def refreshLibraries(): Unit = {
    // Cleared first so libraries of a previous home do not linger. If the projects file is
    // missing, the map stays empty.
    libraries.clear()
    if (projectsFile.exists()) {
      val projects = load_cosi_projects_file_til_ok(projectsFile.getAbsolutePath)
      // update libraries
      projects.foreach { case Project(name,path,_) =>
          // If a library name appears more than once, the later entry overwrites the earlier one.
          libraries += (name -> path)
      }
    } else {
      KIVLanguageServer.logWarningMessage("WARNING: Could not initialize library dependencies since projects file '"
        + projectsFile.getAbsolutePath + "' does not exist!")
    }
  }

}
