// Stand-in for the proof system's kivbasic.util errors (see README, "Stand-in").
package kivbasic.util

import kivbasic.printer.Location

/** An error of the proof system, with its message lines and, where known, its location. */
class KIVError(val errorstringlist: List[String], val location: Option[Location], val typeOfError: String)
  extends RuntimeException(errorstringlist.mkString("\n"))

class Parsererror(msg: String, loc: Option[Location]) extends KIVError(List(msg), loc, "Parser error")

class Signatureerror(msg: String, loc: Option[Location]) extends KIVError(List(msg), loc, "Signature error")

class Typeerror(msg: String, loc: Option[Location]) extends KIVError(List(msg), loc, "Type error")
