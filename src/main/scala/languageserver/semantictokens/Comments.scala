package languageserver.semantictokens

import kiv.parser.{Lexer, Terminal, Terminals}
import kivbasic.printer.{Location, StringAndLocation}

import scala.collection.mutable.ListBuffer
import languageserver.KIVLanguageServer.logErrorMessage

object Comments {

  /**
   * Generates one or more [[Location]]s from a KIV comment depending on whether it is written over
   * a single line (resulting in one Location) or multiple lines (resulting in one Location per line).
   *
   * @param kivComment the comment to generate locations for
   * @param lines      the entire file's content split by lines (without line endings)
   * @param lineEndPositions    an array containing the index of the line end of every line
   * @return a list of locations since comments using ''' may span multiple lines
   */
  def getKivCommentLocation(kivComment: StringAndLocation, lines: Array[String], lineEndPositions: Array[Int]): List[Location] = {

    // The keyword prefix and closing semicolon are added so the measured length covers the whole
    // declaration, not just the comment text. For example, str "abc" gives a 12-character string.
    val realCommentStr = "comment:" + kivComment.str + ";"
    // The position is taken from the comment's own location, so the text measured must start at
    // that position.
    multiLineCommentConvert(realCommentStr, kivComment.loc.position, lines, lineEndPositions)
  }

  /**
   * Walks through the entire file's content searching for comments.
   * If there are comments hidden between tokens it handles them appropriately (i.e. for multi-line comments).
   *
   * This functionality can not be implemented in using KiVs AST or type information since neither contains
   * information about comments. Because of that, the function has to use KiVs [[Lexer]] directly.
   *
   * @param lexer   KiVs [[Lexer]] initiallized with the current file's content.
   * @param fileContent the entire file's content.
   * @param lines   the entire file's content split by lines (without line endings)
   * @param lineEndPositions    an array containing the index of the line end of every line
   * @return a list of [[Location]]s referring to comment regions in the current file.
   */
  def extractCommentTokens(lexer: Lexer, fileContent: String, lines: Array[String], lineEndPositions: Array[Int]): List[Location] = {

    var token: Terminal = null
    var currentPos: Int = 0
    val comments: ListBuffer[Location] = new ListBuffer()

    // This is a do-while loop: the body runs before the EOF check, so the gap in front of the EOF
    // token is still scanned.
    while ({
      token = lexer.nextToken().asInstanceOf[Terminal]
      // Any text between the end of the previous token and the start of this one was skipped by
      // the lexer. If it is non-blank, it is treated as a comment. Token positions must not
      // decrease, otherwise substring throws.
      val potentialComment = fileContent.substring(currentPos, token.getPosition)

      if (!potentialComment.isBlank) {
        comments ++= multiLineCommentConvert(potentialComment, currentPos, lines, lineEndPositions)
      }
      // The cursor moves past the current token, so its text is never scanned as a gap.
      currentPos = token.getPosition + token.getLength
      token.getId != Terminals.EOF
    }) ()

    // There might be a comment after the last real token (i.e. preceding the EOF token)
    val potentialFinalComment = fileContent.substring(currentPos)
    // Blank trailing text, such as a final newline, produces no location.
    if (!potentialFinalComment.isBlank) {
      comments ++= multiLineCommentConvert(potentialFinalComment, currentPos, lines, lineEndPositions)
    }

    comments.toList
  }

  /**
   * Checks if the given comment spans multiple lines.
   * If it does, the comment is transformed into multiple Locations (one per line).
   * For single-line comments, a list with only one [[Location]] is returned.
   *
   * @param potentialComment the comment in the file content
   * @param potentialStartPos the start position of the potential comment within the file's content
   * @param lines the entire files content split by lines (without the lines endings)
   * @param lineEndPositions the last index for every line within the file
   * @return A list of locations
   */
  private def multiLineCommentConvert(potentialComment: String, potentialStartPos: Int, lines: Array[String], lineEndPositions: Array[Int]): List[Location] = {

    val commentLocations: ListBuffer[Location] = ListBuffer()
    // Overall start position of the comment (from the beginning of the file)
    val absoluteStartPos = potentialStartPos + (potentialComment.length - potentialComment.stripLeading().length)
    // Index of the line numbers array which represents the line in which the current comment starts
    val startLine = lineEndPositions.indexWhere(absoluteStartPos < _)

    // The value is -1 when the start lies past the last recorded line end. No location is produced
    // in that case.
    if (startLine == -1) {
      logErrorMessage(s"multLineCommentConvert: Illegal potential comment '$potentialComment'")
      return Nil
    }
    // Relative start position of the current comment in the line it starts in
    val lineStartPos = if (startLine == 0) absoluteStartPos else absoluteStartPos - lineEndPositions(startLine - 1)

    // If the line containing the first part of the comment has less characters from the start position of the
    // current comment until its end than the comment is long, then the comment is a multi line comment.
    if (lineStartPos + potentialComment.trim().length > lines(startLine).length) {

      // Both \n and \r\n separators are accepted. Trimming first means there are no empty leading
      // or trailing pieces.
      val comLines = potentialComment.trim().split("\\r?\\n")
      // Add the first line of the comment to the result list
      if (!comLines.head.isBlank) {
        // Only the first piece starts at the computed column.
        commentLocations += Location(startLine, lineStartPos, 0, comLines(0).trim().length)
      }

      // For each following line (at index 'cl'), add its comment part
      for (cl <- 1 until comLines.length) {
        // assume that the next line contains a comment, and it starts with a whitespace
        if (!comLines(cl).isBlank) {
          // Following pieces start at their own indentation, on consecutive lines after startLine.
          commentLocations += Location(startLine + cl, comLines(cl).length - comLines(cl).stripLeading().length,
            0,comLines(cl).trim().length)
        }
      }

    } else {
      // If the comment does not spans multiple lines it is added as a single Location
      commentLocations += Location(startLine, lineStartPos, 0, potentialComment.trim().length)
    }

    commentLocations.toList
  }

}
