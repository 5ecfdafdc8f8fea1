// Stand-in for the proof system's kivbasic.printer package (see README, "Stand-in"): source
// locations as the language server reads them.
package kivbasic.printer

/** Line and column count from 0; position is the offset in the text. */
case class Location(line: Int, column: Int, position: Int, length: Int)

/** Something parsed from the source that may know where it stands. */
trait SourceLocation {
  def location: Option[Location]
}

case class StringAndLocation(str: String, loc: Location)

case class SymbolAndLocation(sym: Symbol, loc: Location)
