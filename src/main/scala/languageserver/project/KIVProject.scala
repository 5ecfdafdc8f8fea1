package languageserver.project

import java.io.File
import java.net.URI

import kiv.fileio.{GlobalFileDirNames, file}
import kiv.project.Devgraph
import kiv.signature.Sigentry
import kiv.spec.{Spec, TopSpecSymbols}
import kivbasic.util.Primitive
import languageserver.KIVLanguageServer
import languageserver.documents.KIVDocument

import scala.collection.mutable

class KIVProject(val projectDir: File) {
  val uri = projectDir.toURI

  private val devgraphFile                          = new File(projectDir, "devgraph")
  /**
   * Holds the loaded devgraph together with the file's lastModified value read just before
   * loading; None until a load has succeeded.
   */
  private var projectDevgraph: Option[(Devgraph,Long)] = None

  private val specsDir: File = new File(projectDir, "specs")

  // We keep track of open documents that reference this specific project inside
  // a registry of the project itself.
  private val referencedProjectFiles: mutable.Set[URI] = mutable.HashSet[URI]()

  def openDocument(doc: KIVDocument): Unit = {
    // only documents that belong to this project are registered.
    if(doc.projectDir.toURI == this.uri) {
      referencedProjectFiles += doc.uri
    }
  }
  def closeDocument(doc: KIVDocument): Unit = {
    referencedProjectFiles -= doc.uri
  }
  def openDocumentsRemaining: Boolean = referencedProjectFiles.nonEmpty

  /**
   * Reloads the devgraph of the current project iff an older
   * version has been loaded previously and the file has changed
   * since then.
   */
  private def reloadDevgraphIfModified(): Unit = {
    // Calls projectDevgraph.get, so it may only run after a successful load; every caller checks
    // isEmpty first. Any timestamp difference, including an older one, triggers a reload.
    if(devgraphFile.lastModified() != projectDevgraph.get._2) {
      loadDevgraph(true)
    }
  }

  /**
   * Loads the devgraph and overrides the previously loaded one, if any.
   * reload only selects the message that is logged.
   */
  def loadDevgraph(reload: Boolean): Unit = this.synchronized {
    if(reload) {
      KIVLanguageServer.logWarningMessage(s"Reloading devgraph of project '$projectDir'.")
    } else {
      KIVLanguageServer.logInfoMessage(s"Loading devgraph of project '$projectDir'.")
    }
    try {
      // The timestamp is read before loading, so a write during the load leaves a mismatch and
      // causes another reload on the next access.
      val modificationDate = devgraphFile.lastModified()
      val devgraph         = file.load_obj(None, devgraphFile.getPath).asInstanceOf[Devgraph]
      // if the loading fails, we simply don't override the values, so projectDevgraph is kept unchanged.
      projectDevgraph = Some((devgraph, modificationDate))
    } catch {
      // If loading fails, the stored timestamp stays as it was, so the same reload is attempted
      // again on every later access.
      case e: Exception =>
        KIVLanguageServer.logWarningMessage(s"WARNING: could not load devgraph of project '$projectDir'!")
    }
  }

  def getDevgraphSpecs: List[(String,Spec)] = this.synchronized {
    if(!projectDevgraph.isEmpty) {
      reloadDevgraphIfModified()
      projectDevgraph.get._1.getokdevspecs
    } else {
      KIVLanguageServer.logWarningMessage(s"WARNING: Trying to fetch devgraph specs of project '$projectDir' but devgraph is not loaded!")
      Nil
    }
  }

  /**
   * Returns the library name for the specification with name specName,
   * or None if the specification with name specName is not a library specification.
   */
  def getLibraryNameForSpec(specName: String): Option[String] = this.synchronized {
    if(!projectDevgraph.isEmpty) {
      reloadDevgraphIfModified()
      val devspec = projectDevgraph.get._1.devget_spec(specName)
      if(devspec.libp) {
        Some(devspec.libname)
      } else {
        None
      }
    } else {
      KIVLanguageServer.logWarningMessage(s"WARNING: Trying to fetch library name for specification '$specName' of project '$projectDir' but devgraph is not loaded!")
      None
    }
  }

  /**
   * This only builds the path specs/<specName>/<specification file name>; it needs no devgraph and
   * does not check that the file exists.
   */
  def getSpecificationFile(specName: String): File = {
    val theSpecDir = new File(specsDir, specName)
    new File(theSpecDir, GlobalFileDirNames.specification_file_name)
  }

  /**
   * Returns a mapping from signature entries to the specification for the specification
   * specName of this project.
   *
   * @param specName the specification for which the signature entries should be fetched
   */
  def getSignatureEntriesDefSpecs(specName: String): Map[Sigentry, String] = this.synchronized {
    if(!projectDevgraph.isEmpty) {
      reloadDevgraphIfModified()
      val dvg              = projectDevgraph.get._1
      val allSubspecNames  = dvg.devallusing(specName)
      val sigEntryMap      = mutable.HashMap[Sigentry, String]()
      for(name <- Primitive.adjoin(specName, allSubspecNames)) {
        val TopSpecSymbols(sorts, tyovs, consts, functs, preds, vars, procs, pfcts, pprds) =
          dvg.get_spec_dvg(name).top_spec_symbols()
        val ops = consts ::: functs ::: preds ::: pfcts ::: pprds
        // add all signature entries of the specification name to the map.
        for(sigEntry <- sorts ::: tyovs ::: ops ::: procs) {
          // When an entry occurs in several specs, the spec iterated last overwrites the earlier
          // name.
          sigEntryMap += (sigEntry -> name)
        }
      }
      sigEntryMap.toMap
    } else {
      KIVLanguageServer.logWarningMessage(s"WARNING: Trying to fetch signature entries for specification '$specName' of project '$projectDir' but devgraph is not loaded!")
      Map()
    }
  }

}
