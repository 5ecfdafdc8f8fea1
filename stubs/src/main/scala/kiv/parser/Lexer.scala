// Stand-in for the proof system's kiv.parser lexer (see README, "Stand-in"). It skips blanks and
// comments; the text after `comment:` up to the `;` is one token of its own.
package kiv.parser

import kivbasic.printer.Location
import kivbasic.util.Parsererror

import java.io.Reader

object Terminals {
  val EOF = 0
  val IDENT = 1
  val TYVAR = 2
  val METAVAR = 3
  val NUMBER = 4
  val STRING = 5
  val SYMBOL = 6
  val COMMENTTEXT = 7
}

case class Terminal(getId: Int, text: String, loc: Location) {
  def getPosition: Int = loc.position
  def getLength: Int = loc.length
}

class Lexer(reader: Reader, parser: Parse) {
  import Terminals._

  private val text: String = {
    val builder = new StringBuilder
    val buffer = new Array[Char](4096)
    var n = reader.read(buffer)
    while (n >= 0) { builder.appendAll(buffer, 0, n); n = reader.read(buffer) }
    builder.toString
  }
  private var pos = 0
  private var line = 0
  private var lineStart = 0
  // 1 after the word `comment`, 2 after its `:`; the comment's text comes next.
  private var commentState = 0

  private def here(length: Int): Location = Location(line, pos - lineStart, pos, length)

  private def advance(n: Int): Unit = for (_ <- 0 until n) {
    if (text(pos) == '\n') { line += 1; lineStart = pos + 1 }
    pos += 1
  }

  private def fail(msg: String): Nothing = throw new Parsererror(msg, Some(here(1)))

  private def skipBlanks(): Unit = {
    var skipping = true
    while (skipping && pos < text.length) {
      if (text(pos).isWhitespace) advance(1)
      else if (text.startsWith("//", pos)) {
        val end = text.indexOf('\n', pos)
        advance((if (end < 0) text.length else end) - pos)
      } else if (text.startsWith("/*", pos)) {
        val end = text.indexOf("*/", pos + 2)
        if (end < 0) fail("unterminated comment")
        advance(end + 2 - pos)
      } else skipping = false
    }
  }

  private def isNameChar(c: Char): Boolean = c.isLetterOrDigit || c == '_' || c == '\''

  /** The length of the name at start: a letter or _, then letters, digits, _ and ', maybe a closing #. */
  private def nameLength(start: Int): Int = {
    if (start >= text.length || !(text(start).isLetter || text(start) == '_')) return 0
    var end = start + 1
    while (end < text.length && isNameChar(text(end))) end += 1
    if (end < text.length && text(end) == '#') end += 1
    end - start
  }

  private def token(id: Int, length: Int): Terminal = {
    val location = here(length)
    val terminal = Terminal(id, text.substring(pos, pos + length), location)
    advance(length)
    terminal
  }

  def nextToken(): Terminal = {
    if (commentState == 2) {
      commentState = 0
      val end = text.indexOf(';', pos)
      if (end < 0) fail("';' expected after comment")
      return token(COMMENTTEXT, end - pos)
    }
    skipBlanks()
    if (pos >= text.length) return Terminal(EOF, "", here(0))
    val c = text(pos)
    Lexer.symbols.find(text.startsWith(_, pos)) match {
      case Some(sym) =>
        commentState = if (commentState == 1 && sym == ":") 2 else 0
        token(SYMBOL, sym.length)
      case None =>
        commentState = 0
        val terminal =
          if (nameLength(pos) > 0) token(IDENT, nameLength(pos))
          else if (c == '\'' && nameLength(pos + 1) > 0) token(TYVAR, 1 + nameLength(pos + 1))
          else if (c == '$' && nameLength(pos + 1) > 0) token(METAVAR, 1 + nameLength(pos + 1))
          else if (c.isDigit) token(NUMBER, text.drop(pos).takeWhile(_.isDigit).length)
          else if (c == '"') {
            val end = text.indexOf('"', pos + 1)
            if (end < 0) fail("unterminated string")
            token(STRING, end + 1 - pos)
          } else fail(s"unexpected character '$c'")
        if (terminal.getId == IDENT && terminal.text == "comment") commentState = 1
        terminal
    }
  }
}

object Lexer {
  /** The symbols, longest first; λ is a letter, so symbols are tried before names. */
  val symbols: List[String] = List("<->", "|-", "->", "<|", "|>", ":=", "⊢", "→", "↔", "∧", "∨", "¬", "∀", "∃", "λ",
    "×", "*", "⟨", "⟩", "(", ")", "[", "]", "{", "}", ",", ";", ":", ".", "=")
}
