package languageserver.util

import java.io.File
import java.nio.charset.StandardCharsets
import java.nio.file.Files

object FileIO {
  /**
   * The lines of a file, split like the documents split their text; None where it cannot be read.
   */
  def loadFileContent(file: File): Option[Array[String]] =
    try Some(new String(Files.readAllBytes(file.toPath), StandardCharsets.UTF_8).split("\\r?\\n", -1))
    catch { case _: java.io.IOException => None }
}
