// Stand-in for the proof system's kiv.fileio package (see README, "Stand-in"): file names, the
// devgraph loader and KIV paths.
package kiv.fileio

import kiv.parser.Parse
import kiv.project.{Devgraph, Devspec}
import kiv.spec.{EnrichedSpec4, Spec}
import kivbasic.util.KIVError

import java.io.File
import java.nio.file.Files
import scala.jdk.CollectionConverters._

object GlobalFileDirNames {
  val specification_file_name = "specification"
  val module_file_name = "module"
  val sequents_file_name = "sequents"
  val patterns_file_name = "patterns"
  val fmas_file_name = "formulas"
}

/** A library of the KIV home's projects file: its name and folder. */
case class Project(name: String, path: String, options: List[String])

object file {
  /** A leading ~ stands for the user's home. */
  def resolveKIVPath(path: String): File =
    if (path == "~" || path.startsWith("~/")) new File(System.getProperty("user.home") + path.substring(1))
    else new File(path)

  /** The lines of a text file, without // comments, blank lines and surrounding blanks. */
  def contentLines(path: String): List[String] =
    Files.readAllLines(new File(path).toPath).asScala.toList.map(_.replaceAll("//.*", "").trim).filter(_.nonEmpty)

  /**
   * Reads a devgraph file: one unit a line, `name` for specs/name/specification (or module) of the
   * project, or `name lib LIBRARY DIR` for DIR/specs/name/specification; each may use the specs above.
   */
  def load_obj(obj: Option[Any], path: String): Any = {
    val projectDir = new File(path).getAbsoluteFile.getParentFile
    val devspecs = contentLines(path).foldLeft(List[Devspec]()) { (loaded, line) =>
      val (name, libname, dir) = line.split("\\s+").toList match {
        case List(name) => (name, None, projectDir)
        case List(name, "lib", libname, dir) =>
          val libDir = resolveKIVPath(dir)
          (name, Some(libname), if (libDir.isAbsolute) libDir else new File(projectDir, dir))
        case _ => throw new KIVError(List(s"malformed devgraph line '$line'"), None, "Devgraph error")
      }
      val okSpecs = loaded.flatMap(devspec => devspec.optspec.map(devspec.specname -> _))
      loaded :+ Devspec(name, libname.isDefined, libname.getOrElse(""), loadSpec(name, dir, okSpecs))
    }
    new Devgraph(devspecs)
  }

  /** A unit folder that holds a module and no specification gives the module's modulespec, named name. */
  private def loadSpec(name: String, dir: File, okSpecs: List[(String, Spec)]): Option[Spec] = try {
    val unitDir = new File(new File(dir, "specs"), name)
    val specFile = new File(unitDir, GlobalFileDirNames.specification_file_name)
    val moduleFile = new File(unitDir, GlobalFileDirNames.module_file_name)
    def text(file: File) = new String(Files.readAllBytes(file.toPath), "UTF-8")
    if (!specFile.exists && moduleFile.exists) {
      val modulespec = Parse.parse_premodule(text(moduleFile), okSpecs).module.modulespec
      Some(new EnrichedSpec4(name, modulespec.usedspecs, modulespec.ownsignature, modulespec.top_decls))
    } else Some(Parse.parse_prespec(text(specFile), okSpecs)._2(name))
  } catch {
    case _: KIVError | _: java.io.IOException => None
  }
}
