/*
 * Wraps pieces of a parsed KIV source file as tokens for a language server. Each token gives its
 * source location, a text form, markdown hover content, and a test for whether another token names
 * the same thing. The `<` ordering and `containsPosition` let callers sort tokens and find the one
 * under a cursor `Position`. Matching pairs are: variable with variable, sort use with sort
 * definition, type variable with type variable, operation use with definition, procedure use with
 * definition, and label definition with label reference.
 */
package languageserver.parser

import kiv.parser._
import kiv.printer.Prettyprint._
import kivbasic.printer.{Location, SourceLocation, StringAndLocation, SymbolAndLocation}
import org.eclipse.lsp4j.{MarkupContent, Position}

sealed abstract class KIVToken {
  val location: Location

  /**
   * Defaults to false. Every subclass that overrides `isOccurrenceOf` also sets this to true.
   */
  val canHighlight: Boolean = false

  /**
   * The default matches no token, so specification and machine name tokens never count as
   * occurrences of anything.
   */
  def isOccurrenceOf(token: KIVToken): Boolean = false

  def stringPresentation: String

  def hoverContent: MarkupContent

  def <(other: KIVToken): Boolean = {
    location.line < other.location.line ||
      (location.line == other.location.line && location.column < other.location.column) ||
      (location.line == other.location.line && location.column == other.location.column && location.length < other.location.length)
  }

  /**
   * The column range is half-open. With column 5 and length 3, characters 5, 6 and 7 match, but 8
   * does not. The line is compared without any offset, so the `Position` and the `Location` must
   * use the same line numbering.
   */
  def containsPosition(pos: Position): Boolean = {
    pos.getLine == location.line && location.column <= pos.getCharacter && pos.getCharacter < location.column + location.length
  }
}

sealed abstract class VariableToken(val preXov: PreAnyXov) extends KIVToken {
  /**
   * The cast throws if `preXov` is not a `SourceLocation`, and `.get` throws if it has no
   * location. Both happen when the token is built.
   */
  override val location: Location = preXov.asInstanceOf[SourceLocation].location.get

  override val canHighlight: Boolean = true

  override def stringPresentation: String = {
    // Only `PreXov` and `PrePolyXov` are handled. Any other `PreAnyXov` raises a `MatchError`
    // here.
    preXov match {
      case prexov: PreXov => prexov.xov.xovstring + " : " + xpp(prexov.typ)
      case poly: PrePolyXov => poly.polyxovsym.name + " : " + xpp(poly.typ)
    }
  }

  /**
   * A declared variable and an undeclared variable match each other when both the symbol and the
   * type are equal. A variable with the same name but a different type does not match.
   */
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case DeclaredVariableToken(otherPreXov) =>
        preXov.xovsym == otherPreXov.xovsym && preXov.asInstanceOf[PreExpr].typ == otherPreXov.asInstanceOf[PreExpr].typ
      case UndeclaredVariableToken(otherPreXov) =>
        preXov.xovsym == otherPreXov.xovsym && preXov.asInstanceOf[PreExpr].typ == otherPreXov.asInstanceOf[PreExpr].typ
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    // The HTML entity `&nbsp;` keeps the bold kind label and the text apart in the rendered
    // markdown.
    val contentStr = "**Variable** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

/**
 * Differs from `UndeclaredVariableToken` only by type, so callers can tell the two apart by
 * pattern matching, while `isOccurrenceOf` treats them alike.
 */
case class DeclaredVariableToken(_prexov: PreAnyXov) extends VariableToken(_prexov)

case class UndeclaredVariableToken(_prexov: PreAnyXov) extends VariableToken(_prexov)

case class SortToken(pretyco: PreTyCo) extends KIVToken {
  override val location: Location = pretyco.pretycosymloc.loc

  override val canHighlight: Boolean = true

  override def stringPresentation: String = pretyco.pretycosymloc.sym.name

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Sort uses and sort definitions match each other by name alone, compared through
      // `stringPresentation`.
      case SortToken(_) | SortDefinitionToken(_) => this.stringPresentation == token.stringPresentation
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Sort** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class TypevarToken(pretyov: PreTyOv) extends KIVToken {
  override val location: Location = pretyov.pretypevarsym.loc

  override val canHighlight: Boolean = true

  override def stringPresentation: String = pretyov.pretypevarsym.sym.name

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Type variables match only other type variables, compared by name.
      case TypevarToken(_) => this.stringPresentation == token.stringPresentation
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Typevar** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class SortDefinitionToken(tycodef: PreSigTyCo) extends KIVToken {
  override val location: Location = tycodef.symloc.loc

  override val canHighlight: Boolean = true

  override def stringPresentation: String = tycodef.symloc.sym.name

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case SortToken(_) | SortDefinitionToken(_) => this.stringPresentation == token.stringPresentation
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Sort** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class OperationToken(op: PreOp) extends KIVToken {
  /**
   * `.get` throws if the operation carries no location.
   */
  override val location: Location = op.location.get

  override val canHighlight: Boolean = true

  override def stringPresentation: String = op.opsym.name + " : " + xpp(op.typ)

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Two uses compare the whole `op` value, but a use against a definition compares only the
      // symbol and the type.
      case OperationToken(otherOp) => op.op == otherOp.op
      case OperationDefinitionToken(opDef) => op.op.opsym == opDef.opdefsym && op.op.typ == opDef.typ
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Operation** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class OperationDefinitionToken(opdef: PreSigOp) extends KIVToken {
  override val location: Location = opdef.symloc.loc

  override val canHighlight: Boolean = true

  override def stringPresentation: String = {
    // A domain, when present, follows " with  " (which has two spaces). With no domain, the result
    // ends in one trailing space.
    val domainStr = if (opdef.optdomain.isEmpty) "" else " with  " + xpp(opdef.optdomain.get)
    opdef.symloc.sym.name + " : " + xpp(opdef.typ) + " " + domainStr
  }

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Mirrors the check in `OperationToken`, so a use and a definition match in either
      // direction.
      case OperationToken(otherOp) => otherOp.opsym == opdef.opdefsym && otherOp.typ == opdef.typ
      case OperationDefinitionToken(otherOpDef) => otherOpDef.opdefsym == opdef.opdefsym && otherOpDef.typ == opdef.typ
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Operation** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class ProcedureToken(preproc: PreProc) extends KIVToken {
  override val location: Location = preproc.location.get

  override val canHighlight: Boolean = true

  override def stringPresentation: String = {
    preproc.proc.procsym.name + " " + xpp(preproc.proc.proctype)
  }

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Two uses compare the whole proc, but a use against a definition compares only the symbol.
      case ProcedureToken(otherPreproc) => preproc.proc == otherPreproc.proc
      case ProcedureDefinitionToken(procDef) => preproc.proc.procsym == procDef.symloc.sym
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Procedure** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class ProcedureDefinitionToken(procDef: PreSigProc) extends KIVToken {
  override val location: Location = procDef.location.get

  override val canHighlight = true

  override def stringPresentation: String = {
    // Unlike `ProcedureToken`, this form puts " : " between the name and the type.
    procDef.symloc.sym.name + " : " + xpp(procDef.preproctype)
  }

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case ProcedureToken(preproc) => procDef.symloc.sym == preproc.proc.procsym
      // Procedure definitions compare by symbol only, so two definitions with the same name match
      // whatever their types.
      case ProcedureDefinitionToken(otherProcDef) => procDef.symloc.sym == otherProcDef.symloc.sym
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Procedure** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

/**
 * Keeps the default `canHighlight` and `isOccurrenceOf`, so it is shown on hover but never
 * highlighted as an occurrence.
 */
case class SpecificationNameToken(strloc: StringAndLocation) extends KIVToken {
  override val location: Location = strloc.loc

  override def stringPresentation: String = strloc.str

  override def hoverContent: MarkupContent = {
    val contentStr = "**Specification** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

/**
 * Also keeps the defaults, so a machine name only supplies a location, a text form and hover
 * content.
 */
case class MachineNameToken(symloc: SymbolAndLocation) extends KIVToken {
  override val location: Location = symloc.loc

  override def stringPresentation: String = symloc.sym.name

  override def hoverContent: MarkupContent = {
    val contentStr = "**Machine** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class LabelDefToken(strloc: StringAndLocation) extends KIVToken {
  override val location: Location = strloc.loc

  override val canHighlight = true

  override def stringPresentation: String = strloc.str

  /**
   * A label definition and a label reference match when their strings are equal, whatever their
   * locations.
   */
  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      case LabelDefToken(otherStrLoc) => strloc.str == otherStrLoc.str
      case LabelRefToken(otherStrLoc) => strloc.str == otherStrLoc.str
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Label** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}

case class LabelRefToken(strloc: StringAndLocation) extends KIVToken {
  override val location: Location = strloc.loc

  override val canHighlight = true

  override def stringPresentation: String = strloc.str

  override def isOccurrenceOf(token: KIVToken): Boolean = {
    token match {
      // Mirrors `LabelDefToken`, so the match holds whichever of the two tokens the call starts
      // from.
      case LabelDefToken(otherStrLoc) => strloc.str == otherStrLoc.str
      case LabelRefToken(otherStrLoc) => strloc.str == otherStrLoc.str
      case _ => false
    }
  }

  override def hoverContent: MarkupContent = {
    val contentStr = "**Label** &nbsp; " + this.stringPresentation
    new MarkupContent("markdown", contentStr)
  }
}
