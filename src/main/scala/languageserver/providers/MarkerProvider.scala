package languageserver.providers

import languageserver.KIVLanguageServer
import org.eclipse.lsp4j._
import org.eclipse.{lsp4j => l}

import java.net.URI
import java.util
import scala.collection.mutable.ArrayBuffer

object MarkerProvider {
  /**
   * Every published diagnostic is appended here. clearDiagnostics never removes entries.
   */
  var allDiagnostics: ArrayBuffer[Diagnostic] = new ArrayBuffer[Diagnostic]()

  def publishDiagnostic(message: String, range: l.Range, uri: URI): Unit =
    publishDiagnostic(message, range, uri, DiagnosticSeverity.Error)

  /**
   * Each call sends a list holding only this diagnostic. An LSP publish replaces the client's set
   * for that URI, so earlier diagnostics for the file disappear. The message is also used as the
   * code.
   */
  def publishDiagnostic(message: String, range: Range, uri: URI, severity: DiagnosticSeverity): Unit = {
    val diagnostic = new Diagnostic(range, message, severity, message)
    allDiagnostics.addOne(diagnostic)

    val diagnosticList = new util.ArrayList[Diagnostic](util.Arrays.asList(diagnostic))
    val publishDiagnosticsParams: PublishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, diagnosticList)

    KIVLanguageServer.logInfoMessage("publishing Diagnostic: " + message)
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }

  /**
   * An empty list makes the client drop all diagnostics for this URI.
   */
  def clearDiagnostics(uri: URI): Unit = {
    val publishDiagnosticsParams: PublishDiagnosticsParams = new PublishDiagnosticsParams(uri.toString, new util.ArrayList[Diagnostic]())
    KIVLanguageServer.languageClient.publishDiagnostics(publishDiagnosticsParams)
  }
}
