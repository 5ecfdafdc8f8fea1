/*
 * An unchecked exception whose only field is its message.
 */
package languageserver.util

case class KIVLanguageServerException(message: String) extends RuntimeException(message)
