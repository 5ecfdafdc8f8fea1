/*
 * Runs an LSP server over standard input and output for KIV files. main wires a KIVLanguageServer
 * to an lsp4j launcher, and connect stores the client proxy in the shared languageClient field
 * that the log methods use. initialize announces full-text sync, hover, definition, highlights,
 * completion and semantic tokens. Open, change and close events pass the text to KIVWorkspace,
 * which keeps the documents. Each request looks its document up there and answers with an already
 * completed future, or with an empty or null answer when the workspace has no document for the
 * file.
 */
package languageserver

import com.google.gson.JsonObject
import languageserver.documents.KIVDocument
import languageserver.project.KIVWorkspace
import languageserver.providers.{KIVSymbolProvider, SemanticTokensProvider}
import languageserver.semantictokens.SemanticTokenTypes
import org.eclipse.lsp4j._
import org.eclipse.lsp4j.jsonrpc.messages.Either
import org.eclipse.lsp4j.launch.LSPLauncher
import org.eclipse.lsp4j.services._

import java.io.File
import java.net.URI
import java.util
import java.util.concurrent.CompletableFuture
import scala.jdk.CollectionConverters._

object KIVLanguageServer {
  /** Documents whose parse fails drop the details of their last successful parse. */
  val INVALIDATE_ON_ERROR: Boolean = true
  /** Documents are kept open in the workspace, not parsed anew on every request. */
  val STATELESS: Boolean = false

  /** The connected client; null until a client connects. */
  var languageClient: LanguageClient = _

  def logErrorMessage(message: String): Unit = log(MessageType.Error, message)

  def logWarningMessage(message: String): Unit = log(MessageType.Warning, message)

  def logInfoMessage(message: String): Unit = log(MessageType.Info, message)

  private def log(level: MessageType, message: String): Unit =
    // Until a client connects, messages go to standard error, because standard output carries the
    // protocol stream.
    if (languageClient == null) System.err.println(s"[$level] $message")
    else languageClient.logMessage(new MessageParams(level, message))

  /** Speaks LSP on standard input and output; everything else printed goes to standard error. */
  def main(args: Array[String]): Unit = {
    // The real standard output is captured before redirecting it, so only the launcher writes
    // protocol messages to it and a stray println cannot corrupt the stream.
    val protocolOut = System.out
    System.setOut(System.err)
    val server = new KIVLanguageServer
    val launcher = LSPLauncher.createServerLauncher(server, System.in, protocolOut)
    // The client proxy is stored before listening starts, so log calls made while handling the
    // first requests already reach the client.
    server.connect(launcher.getRemoteProxy)
    // get() blocks until the input stream ends and the listener stops; the process then exits.
    launcher.startListening().get()
    System.exit(0)
  }
}

class KIVLanguageServer extends LanguageServer with LanguageClientAware {

  override def connect(client: LanguageClient): Unit = KIVLanguageServer.languageClient = client

  override def initialize(params: InitializeParams): CompletableFuture[InitializeResult] = {
    val capabilities = new ServerCapabilities
    // With Full sync each didChange carries the whole document text, which is why didChange below
    // keeps only the last change.
    capabilities.setTextDocumentSync(TextDocumentSyncKind.Full)
    capabilities.setHoverProvider(true)
    capabilities.setDefinitionProvider(true)
    capabilities.setDocumentHighlightProvider(true)
    // No resolve support; typing a backslash triggers completion, as in "\al" completing to
    // "\alpha".
    capabilities.setCompletionProvider(new CompletionOptions(false, util.List.of("\\")))
    // The legend lists the enumeration's names in declaration order, so a token's type number in
    // the encoded data indexes this list; no token modifiers are declared.
    val legend = new SemanticTokensLegend(SemanticTokenTypes.values.toList.map(_.toString).asJava, new util.ArrayList[String]())
    // true announces support for whole-document token requests.
    capabilities.setSemanticTokensProvider(new SemanticTokensWithRegistrationOptions(legend, true))
    CompletableFuture.completedFuture(new InitializeResult(capabilities))
  }

  override def shutdown(): CompletableFuture[AnyRef] = CompletableFuture.completedFuture(null)

  override def exit(): Unit = System.exit(0)

  /**
   * Expects a file: URI; the java.io.File constructor rejects a URI with any other scheme with an
   * IllegalArgumentException.
   */
  private def fileOf(uri: String): File = new File(new URI(uri))

  /**
   * none is by-name, so it is evaluated only when the workspace holds no document for the file,
   * giving each such request a fresh empty answer.
   */
  private def withDocument[A](document: TextDocumentIdentifier, none: => A)(answer: KIVDocument => A): CompletableFuture[A] =
    CompletableFuture.completedFuture(KIVWorkspace.getDocument(fileOf(document.getUri)).map(answer).getOrElse(none))

  private val textDocumentService: TextDocumentService = new TextDocumentService {
    override def didOpen(params: DidOpenTextDocumentParams): Unit =
      KIVWorkspace.updateDocument(fileOf(params.getTextDocument.getUri), params.getTextDocument.getText)

    override def didChange(params: DidChangeTextDocumentParams): Unit =
      // Under Full sync the last change holds the complete text; an empty change list leaves the
      // document untouched.
      params.getContentChanges.asScala.lastOption.foreach(change =>
        KIVWorkspace.updateDocument(fileOf(params.getTextDocument.getUri), change.getText))

    override def didClose(params: DidCloseTextDocumentParams): Unit =
      KIVWorkspace.closeDocument(fileOf(params.getTextDocument.getUri))

    override def didSave(params: DidSaveTextDocumentParams): Unit = ()

    override def hover(params: HoverParams): CompletableFuture[Hover] =
      // A file the workspace does not hold gets a null Hover.
      withDocument(params.getTextDocument, null: Hover)(doc => new Hover(doc.getHoverContent(params.getPosition)))

    override def definition(params: DefinitionParams): CompletableFuture[Either[util.List[_ <: Location], util.List[_ <: LocationLink]]] =
      // The explicit type parameter fixes the list as Location before it is wrapped as the Left
      // alternative.
      withDocument[util.List[Location]](params.getTextDocument, new util.ArrayList[Location]())(doc => doc.getDefinitionLocations(params.getPosition))
        .thenApply(locations => Either.forLeft[util.List[_ <: Location], util.List[_ <: LocationLink]](locations))

    override def documentHighlight(params: DocumentHighlightParams): CompletableFuture[util.List[_ <: DocumentHighlight]] =
      withDocument[util.List[_ <: DocumentHighlight]](params.getTextDocument, new util.ArrayList[DocumentHighlight]())(
        doc => doc.findOccurrences(params.getPosition))

    override def completion(params: CompletionParams): CompletableFuture[Either[util.List[CompletionItem], CompletionList]] =
      withDocument[util.List[CompletionItem]](params.getTextDocument, new util.ArrayList[CompletionItem]())(
        doc => KIVSymbolProvider.getKIVSymbolCompletionItems(params.getPosition, doc))
        .thenApply(items => Either.forLeft[util.List[CompletionItem], CompletionList](items))

    // This request bypasses withDocument and passes the file straight to the provider, so there is
    // no not-open fallback here.
    override def semanticTokensFull(params: SemanticTokensParams): CompletableFuture[SemanticTokens] =
      CompletableFuture.completedFuture(SemanticTokensProvider.semanticTokensFull(fileOf(params.getTextDocument.getUri)))
  }

  private val workspaceService: WorkspaceService = new WorkspaceService {
    // Only a JSON object with a primitive kivHome entry changes the home; any other settings shape
    // is ignored silently.
    override def didChangeConfiguration(params: DidChangeConfigurationParams): Unit = params.getSettings match {
      case settings: JsonObject if settings.has("kivHome") && settings.get("kivHome").isJsonPrimitive =>
        KIVWorkspace.setKivHome(settings.get("kivHome").getAsString)
      case _ =>
    }

    override def didChangeWatchedFiles(params: DidChangeWatchedFilesParams): Unit = ()
  }

  override def getTextDocumentService: TextDocumentService = textDocumentService

  override def getWorkspaceService: WorkspaceService = workspaceService
}
