/*
 * Drives a KIVLanguageServer in-process the way an editor would, for the tests. A RecordingClient
 * keeps every published diagnostics message. A TestSession writes its files under a fresh
 * temporary project folder before connecting and initializing the server. It turns a path, a word
 * and an occurrence number into an LSP position by searching the file on disk, then sends the
 * request and unwraps the future and any lsp4j Either into Scala lists or strings.
 */
package languageserver

import org.eclipse.lsp4j._
import org.eclipse.lsp4j.services.LanguageClient

import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import scala.collection.mutable.ListBuffer
import scala.jdk.CollectionConverters._

/** Records what the server sends to its client. */
class RecordingClient extends LanguageClient {
  /**
   * Kept in arrival order and never trimmed; diagnostics reads the last entry for a file, and
   * tests may clear the buffer themselves.
   */
  val diagnostics: ListBuffer[PublishDiagnosticsParams] = ListBuffer()
  override def publishDiagnostics(params: PublishDiagnosticsParams): Unit = diagnostics += params
  override def logMessage(message: MessageParams): Unit = ()
  override def showMessage(message: MessageParams): Unit = ()
  override def showMessageRequest(request: ShowMessageRequestParams): CompletableFuture[MessageActionItem] =
    CompletableFuture.completedFuture(null)
  override def telemetryEvent(obj: AnyRef): Unit = ()
}

/** A server connected to a recording client, and a project folder of files written by the test. */
class TestSession(files: (String, String)*) {
  val projectDir: File = Files.createTempDirectory("kivproject").toFile
  // projectDir is initialized above, so write can use it; files are written in order, and a
  // repeated path keeps the last text.
  files.foreach { case (path, text) => write(path, text) }
  val client = new RecordingClient
  val server = new KIVLanguageServer
  // languageClient lives in the companion object, so every session's server shares it and the
  // session that connected last receives the log messages.
  server.connect(client)
  /**
   * get() returns at once, because initialize answers with a completed future.
   */
  val capabilities: ServerCapabilities = server.initialize(new InitializeParams).get.getCapabilities
  private def documents = server.getTextDocumentService

  def write(path: String, text: String): File = {
    val file = new File(projectDir, path)
    file.getParentFile.mkdirs()
    Files.writeString(file.toPath, text)
    file
  }

  /**
   * Built from the absolute file, giving a file: URI that the server turns back into the same
   * file.
   */
  private def id(path: String) = new TextDocumentIdentifier(new File(projectDir, path).toURI.toString)

  /** Opens a file as a client does, with its text on disk or the given one. */
  def open(path: String, text: String = null): Unit = {
    // A null text means the file's text on disk; passing a text leaves the disk copy, and thus
    // what find searches, unchanged.
    val content = Option(text).getOrElse(Files.readString(new File(projectDir, path).toPath))
    documents.didOpen(new DidOpenTextDocumentParams(new TextDocumentItem(id(path).getUri, "kiv", 1, content)))
  }

  /**
   * Sends version 2 with one change that carries no range and holds the whole text, as Full sync
   * expects.
   */
  def change(path: String, text: String): Unit = documents.didChange(new DidChangeTextDocumentParams(
    new VersionedTextDocumentIdentifier(id(path).getUri, 2), List(new TextDocumentContentChangeEvent(text)).asJava))

  /** The line and column of the n-th occurrence of word in the file. */
  def find(path: String, word: String, n: Int = 0): Position = {
    // Splitting with limit -1 keeps trailing empty lines, so line numbers match the file's;
    // columns count UTF-16 chars, as LSP positions do by default.
    val lines = Files.readString(new File(projectDir, path).toPath).split("\n", -1)
    // Every starting column is tried, so overlapping matches count too; the hits run line by line,
    // then column by column.
    val hits = for ((line, l) <- lines.zipWithIndex; c <- line.indices if line.startsWith(word, c)) yield new Position(l, c)
    // Fails with an index error when the word occurs n times or fewer.
    hits(n)
  }

  def hover(path: String, word: String, n: Int = 0): String =
    // Expects the contents as markup, the Right alternative, and returns only its text.
    documents.hover(new HoverParams(id(path), find(path, word, n))).get.getContents.getRight.getValue

  def highlights(path: String, word: String, n: Int = 0): List[Range] =
    documents.documentHighlight(new DocumentHighlightParams(id(path), find(path, word, n))).get.asScala.toList.map(_.getRange)

  def definition(path: String, word: String, n: Int = 0): List[Location] =
    // Expects the plain Location list, the Left alternative.
    documents.definition(new DefinitionParams(id(path), find(path, word, n))).get.getLeft.asScala.toList

  def completion(path: String, position: Position): List[CompletionItem] =
    documents.completion(new CompletionParams(id(path), position)).get.getLeft.asScala.toList

  /** The semantic tokens as (text, type) pairs in document order. */
  def tokens(path: String): List[(String, String)] = {
    val lines = Files.readString(new File(projectDir, path).toPath).split("\n", -1)
    val legend = capabilities.getSemanticTokensProvider.getLegend.getTokenTypes.asScala
    val data = documents.semanticTokensFull(new SemanticTokensParams(id(path))).get.getData.asScala.map(_.intValue).toList
    // Each token is five numbers: line delta, start delta, length, type index and modifiers, which
    // are ignored.
    var (line, column) = (0, 0)
    data.grouped(5).toList.map { case List(deltaLine, deltaColumn, length, tokenType, _) =>
      column = if (deltaLine == 0) column + deltaColumn else deltaColumn
      line += deltaLine
      (lines(line).substring(column, column + length), legend(tokenType))
    }
  }

  /** The diagnostics that the client shows for the file: the last ones published. */
  def diagnostics(path: String): List[Diagnostic] =
    // Only the last message published for the file counts, and a file with none yields an empty
    // list.
    client.diagnostics.filter(_.getUri == id(path).getUri).lastOption.map(_.getDiagnostics.asScala.toList).getOrElse(Nil)
}
