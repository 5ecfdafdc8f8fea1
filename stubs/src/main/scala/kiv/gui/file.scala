// Stand-in for the proof system's kiv.gui.file (see README, "Stand-in"): the KIV home's projects file.
package kiv.gui

import kiv.fileio.Project

object file {
  /** One library a line: NAME PATH. */
  def load_cosi_projects_file_til_ok(path: String): List[Project] =
    kiv.fileio.file.contentLines(path).map(_.split("\\s+").toList).collect {
      case name :: dir :: options => Project(name, dir, options)
    }
}
