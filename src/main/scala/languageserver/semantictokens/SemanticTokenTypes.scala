/*
 * Names the semantic token types, in the order the server sends them as its legend. Enumeration
 * ids count up from zero in declaration order, so a token's type number is its value's id.
 * Reordering or inserting values shifts every encoded type and the legend the tests expect.
 */
package languageserver.semantictokens

/**
 * The token types of the semantic tokens legend; a token's type is its id here.
 */
object SemanticTokenTypes extends Enumeration {
  val KEYWORD: Value = Value("keyword")
  val THEOREM: Value = Value("theorem")
  val SPECIFICATION: Value = Value("specification")
  val SORT: Value = Value("sort")
  val TYPEVAR: Value = Value("typevar")
  val VARIABLE: Value = Value("variable")
  val UNDECLARED_VARIABLE: Value = Value("undeclaredVariable")
  val META_VARIABLE: Value = Value("metaVariable")
  val OP: Value = Value("op")
  val STRING: Value = Value("string")
  val NUMERAL: Value = Value("numeral")
  val PROGRAM: Value = Value("program")
  val PROCEDURE: Value = Value("procedure")
  val COMMENT: Value = Value("comment")
  val ANNOTATION: Value = Value("annotation")
  val LABEL: Value = Value("label")
  val NAME: Value = Value("name")
}
