package languageserver.providers

import languageserver.KIVLanguageServer
import org.eclipse.lsp4j._
import org.eclipse.{lsp4j => l}

import java.net.URI
import java.util
import scala.collection.mutable
import scala.collection.mutable.ArrayBuffer
import scala.jdk.CollectionConverters._

object MarkerProvider {
  /**
   * Every published diagnostic is appended here. clearDiagnostics never removes entries.
   */
  var allDiagnostics: ArrayBuffer[Diagnostic] = new ArrayBuffer[Diagnostic]()

  /**
   * The diagnostics published for each file since its last clearDiagnostics.
   */
  private val fileDiagnostics: mutable.Map[URI, ArrayBuffer[Diagnostic]] = mutable.HashMap()

  def publishDiagnostic(message: String, range: l.Range, uri: URI): Unit =
    publishDiagnostic(message, range, uri, DiagnosticSeverity.Error)

  /**
   * Each call sends this diagnostic together with those published for the file since it was last
   * cleared, since an LSP publish replaces the client's set for that URI. The message is also used
   * as the code.
   */
  def publishDiagnostic(message: String, range: Range, uri: URI, severity: DiagnosticSeverity): Unit = {
    val diagnostic = new Diagnostic(range, message, severity, message)
    allDiagnostics.addOne(diagnostic)

    val diagnosticList = new util.ArrayList[Diagnostic]((fileDiagnostics.getOrElseUpdate(uri, ArrayBuffer()) += diagnostic).asJava)
    val publishDiagnosticsParams: PublishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, diagnosticList)

    KIVLanguageServer.logInfoMessage("publishing Diagnostic: " + message)
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }

  /**
   * An empty list makes the client drop all diagnostics for this URI.
   */
  def clearDiagnostics(uri: URI): Unit = {
    fileDiagnostics -= uri
    val publishDiagnosticsParams: PublishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, new util.ArrayList[Diagnostic]())
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }
}
