package languageserver.util

import kivbasic.printer.Location
import org.eclipse.lsp4j.{Position, Range}

object Utilities {
  /**
   * The range of a location on its line, from its column to column + length.
   */
  def locationToRange(location: Location): Range =
    new Range(new Position(location.line, location.column), new Position(location.line, location.column + location.length))
}
