/*
 * Parses the text of a KIV document according to its kind (specification, module, sequents or
 * patterns) and reports the results to the client as diagnostics. parse clears the file's old
 * diagnostics. parseText then calls the matching Parse routine with the project's devgraph
 * specifications and publishes any analyzer warnings. Sequents and patterns are parsed against the
 * signature of the unit they belong to, or an empty signature if there is none. A KIVError becomes
 * an error diagnostic and null is returned; any other throwable is only logged.
 */
package languageserver.parser

import kiv.parser._
import kiv.signature.{Currentsig, Signature}
import kivbasic.printer.ZeroLocation
import kivbasic.util.{KIVError, Parsererror, Signatureerror, Typeerror}
import languageserver.documents._
import languageserver.KIVLanguageServer

import languageserver.analyzers.Analyzer
import languageserver.project.KIVWorkspace
import languageserver.providers.MarkerProvider
import languageserver.util.Utilities
import org.eclipse.lsp4j.DiagnosticSeverity

/**
 * provides methods to parse KIV units and recover signatures for parsing
 */
object KIVParser {

   /**
    * When true, the private debug(msg) method logs progress messages at info level; it starts out
    * false.
    */
   var debug = false

   /**
    * parses a file
    *
    * @param text the file's content
    * @param file the file as KIVDocument
    * @return for specifications a (Spec, Prespec) tuple,
    *         for modules, a PreAnyModule,
    *         for sequents, a PreTheoremList,
    *         for patterns, a PrePatternList,
    *         null in case of an error
    */
   def parse(text: String, file: KIVDocument): Any = try {
      // Clearing first keeps diagnostics from an earlier parse of this file from lingering
      // alongside the new ones.
      MarkerProvider.clearDiagnostics(file.uri)
      parseText(text, file)
   } catch {
      // The error's message and location are published as a single error diagnostic.
      case err: KIVError =>
         parserError(err, file)
         null
      // No diagnostic is published for this case; callers get null, just as for a KIVError.
      case e: Throwable =>
         KIVLanguageServer.logErrorMessage("ERROR: Unknown exception during parsing: ")
         KIVLanguageServer.logErrorMessage(e.toString)
         e.printStackTrace()
         null
   }

   private def parseText(text: String, file: KIVDocument): Any = {
      val project = KIVWorkspace.getProject(file.projectUri)
      val projectSpecs = project.getDevgraphSpecs
      val parsed = file match {
         case _: KIVSpecification =>
            val specName = file.unitName
            // The second result is applied to the document's unit name to build the finished
            // specification.
            val (prespec, tospec) = Parse.parse_prespec(text, projectSpecs)
            val thespec = tospec(specName)

            val warningList = Analyzer.checkSpecification(thespec, prespec)
            parserWarnings(warningList, file)

            (thespec, prespec)

         case _: KIVModule =>
            val premod = Parse.parse_premodule(text, projectSpecs)

            // Only a PreModule carries a specification to check; a PreStateModule yields no
            // warnings.
            val warningList = premod match {
               case mod: PreModule =>
                  Analyzer.checkSpecification(mod.module.modulespec, mod.preinstspec)
               case _: PreStateModule => Nil
            }
            parserWarnings(warningList, file)

            premod

         case sequentsFile: KIVSequents =>
            val parsingSig = getSignatureForParsing(sequentsFile)
            val theorems = Parse.parse_pretheoremlist(text, parsingSig, projectSpecs)

            val warningList = Analyzer.checkSequents(theorems.pretheoremlist)
            parserWarnings(warningList, file)

            theorems

         // Patterns are parsed against the owning unit's signature and produce no analyzer
         // warnings.
         case patternsFile: KIVPatterns =>
            val parsingSig = getSignatureForParsing(patternsFile)
            Parse.parse_prepatterns(text, parsingSig)
      }

      debug(s"Finished parsing of '${file.uri}'.")

      parsed
   }

   /**
    * Specification files always start from an empty signature. Sequents and patterns take the
    * signature of their unit's spec, or a module's modulespec, and fall back to an empty one when
    * there is no unit or no parsed spec.
    */
   private def getSignatureForParsing(kivDoc: KIVDocument): Currentsig = {
      val sig = kivDoc match {
         case _: KIVSpecification =>
            Signature.empty_signature()
         case sequentsFile: KIVSequents =>
            val optSpec = sequentsFile.getKIVUnit match {
               case Some(kivSpec: KIVSpecification) => kivSpec.getTheSpec
               //FIXME: Careful, for modules, this might be wrong!
               case Some(kivMod: KIVModule) => kivMod.getTheMod map { thMod => thMod.modulespec }
               case _ => None
            }
            val optSpecSig = optSpec map { spec => spec.specsignature }
            optSpecSig.getOrElse(Signature.empty_signature())
         case patternsFile: KIVPatterns =>
            val optSpec = patternsFile.getKIVUnit match {
               case Some(kivSpec: KIVSpecification) => kivSpec.getTheSpec
               //FIXME: Careful, for modules, this might be wrong!
               case Some(kivMod: KIVModule) => kivMod.getTheMod map { thMod => thMod.modulespec }
               case _ => None
            }
            val optSpecSig = optSpec map { spec => spec.specsignature }
            optSpecSig.getOrElse(Signature.empty_signature())
      }
      sig.toCurrentsigWithKeep
   }

   private def parserError(error: KIVError, file: KIVDocument): Unit = {
      // An error without a location is placed at ZeroLocation, so the diagnostic still gets a
      // range.
      val location = error.location.getOrElse(ZeroLocation)
      error match {
         // These three kinds are only published; any other KIVError is also written to the error
         // log.
         case _: Typeerror | _: Parsererror | _: Signatureerror =>
         // We do not have to log normal errors here.
         // They will be published as diagnostics messages
         case e =>
            KIVLanguageServer.logErrorMessage("ERROR: Unexpected exception during parsing with stacktrace: ")
            KIVLanguageServer.logErrorMessage(e.toString)
      }

      // The message lines are joined with newlines, trimmed and followed by the error type, e.g.
      // lines "a" and "b " with type T give "a\nb (T)".
      val errormsg = s"${error.errorstringlist.mkString("\n").trim} (${error.typeOfError})"
      MarkerProvider.publishDiagnostic(errormsg, Utilities.locationToRange(location), file.uri)
   }

   /**
    * Each warning becomes a Warning-severity diagnostic at its own location in the file.
    */
   private def parserWarnings(warnings: List[Analyzer.Warning], file: KIVDocument): Unit =
      warnings.foreach(warning =>
         MarkerProvider.publishDiagnostic(warning.text, Utilities.locationToRange(warning.location), file.uri, DiagnosticSeverity.Warning))

   private def debug(msg: String): Unit =
      if (debug)
         KIVLanguageServer.logInfoMessage(msg)
}
