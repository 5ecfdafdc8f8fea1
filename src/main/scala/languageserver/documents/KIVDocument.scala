/*
 * Turns a KIV unit file into a parsed document. The companion picks the subclass from the exact
 * file name, constructs it with the text lines and parses it, and returns None on any failure.
 * KIVDocument keeps the text both as one string and as split lines. Every text update through
 * setDocumentText reparses through parseDocument, which resets isParsed and the token map before
 * calling the subclass's parse. Subclasses supply parse, token building and position lookup, and
 * the class mixes in the hover, definition, occurrence-highlight and semantic-token traits.
 */
package languageserver.documents

import kiv.fileio.GlobalFileDirNames.{fmas_file_name, module_file_name, patterns_file_name, sequents_file_name, specification_file_name}
import kiv.parser.{PreSigTyCo, PreXov}
import languageserver.KIVLanguageServer
import languageserver.parser.KIVToken
import languageserver.providers.{DefinitionProvider, HoverProvider, OccurrenceHighlightProvider}
import languageserver.semantictokens.SemantikTokenInformation
import languageserver.util.FileIO
import org.eclipse.lsp4j.Position

import java.io.File
import java.net.URI
import scala.collection.mutable

// Contains all .kiv files where we can extract useful information from
// via an interpreted execution.

object KIVDocument {
  val SPECIFICATION: String = specification_file_name
  val MODULE: String = module_file_name
  val SEQUENTS: String = sequents_file_name
  val PATTERNS: String = patterns_file_name
  val FORMULAS: String = fmas_file_name

  /**
   * Returns None both when loading yields no lines and when parsing fails.
   */
  def loadAndParse(file: File): Option[KIVDocument] = {
    val contentLinesOpt = FileIO.loadFileContent(file)
    contentLinesOpt.flatMap(lines => parseFileContent(file, lines))
  }

  def parseFileContent(file: File, fileContents: Array[String]): Option[KIVDocument] = {
    try {
      // Names must match exactly. A formulas file yields None, and any other name raises a
      // MatchError that the catch below turns into a logged None.
      file.getName match {
        case KIVDocument.SPECIFICATION =>
          val kivSpec = new KIVSpecification(file, fileContents)
          // The document is parsed again here although construction already parsed it once,
          // because a subclass's own field initializers run after KIVDocument's constructor and
          // reset whatever that first parse stored.
          kivSpec.parseDocument()
          Some(kivSpec)
        case KIVDocument.MODULE =>
          val kivMod = new KIVModule(file, fileContents)
          kivMod.parseDocument()
          Some(kivMod)
        case KIVDocument.SEQUENTS =>
          val kivSequents = new KIVSequents(file, fileContents)
          kivSequents.parseDocument()
          Some(kivSequents)
        case KIVDocument.PATTERNS =>
          val kivPatterns = new KIVPatterns(file, fileContents)
          kivPatterns.parseDocument()
          Some(kivPatterns)
        case KIVDocument.FORMULAS => None
      }
    } catch {
      case e: Throwable =>
        KIVLanguageServer.logErrorMessage(s"Exception when parsing file '${file.getAbsolutePath}': ")
        KIVLanguageServer.logErrorMessage(e.toString)
        None
    }
  }

}

abstract class KIVDocument(val file: File, textLines: Array[String]) extends HoverProvider with DefinitionProvider
  with OccurrenceHighlightProvider
  with SemantikTokenInformation {
  val unitDir: File = file.getParentFile
  /**
   * The project directory is taken as the unit directory's grandparent, and getParentFile returns
   * null when a level is missing, so these lines then throw.
   */
  val projectDir: File = unitDir.getParentFile.getParentFile
  val uri: URI = file.toURI
  val projectUri: URI = projectDir.toURI
  val fileName: String = file.getName
  val unitName: String = unitDir.getName

  // Contains the text lines that the document currently contains
  private var documentText: String = _
  private var documentTextLines: Array[String] = _
  // indicates wether the file was successfully parsed
  var isParsed: Boolean = false

  /**
   * Maps a line index to the tokens found on that line.
   */
  type TokenMap = mutable.Map[Int, mutable.Buffer[KIVToken]]

  var kivTokensPerLine: Option[TokenMap] = None

  // Runs during construction, so the text is set and parsed before any subclass field is
  // initialized.
  setDocumentText(textLines)

  def isSpecification = false

  def isModule = false

  def isSequents = false

  def isPatterns = false

  def isFormulas = false

  def buildKIVTokens(): Unit

  def findEntryAtPosition(pos: Position): Option[KIVToken]

  /**
   * Clears the previous result first, so a parse that fails or throws leaves isParsed false and no
   * stale token map.
   */
  def parseDocument(): Unit = {
    isParsed = false
    kivTokensPerLine = None
    parse()
  }

  protected def parse(): Unit

  def getDocumentText: String = documentText

  def setDocumentText(newTextLines: Array[String]): Unit = {
    documentTextLines = newTextLines
    documentText = documentTextLines.mkString("\n")
    parseDocument()
  }

  def setDocumentText(newDocumentContent: String): Unit = {
    documentText = newDocumentContent
    // The -1 limit keeps trailing empty strings, so "a\nb\n" gives three lines with the last one
    // empty, matching the editor's line count, and the pattern accepts both CRLF and LF endings.
    documentTextLines = documentText.split("\\r?\\n", -1)
    parseDocument()
  }

  def getVarDefList: List[PreXov] = List()

  def getSortDefList: List[PreSigTyCo] = List()

  /**
   * The line index is zero-based, and an index outside the current lines throws.
   */
  def getLine(line: Int): String = {
    documentTextLines(line)
  }
}
