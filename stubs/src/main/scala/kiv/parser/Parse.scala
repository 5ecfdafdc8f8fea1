// Stand-in for the proof system's kiv.parser.Parse (see README, "Stand-in"): a recursive-descent
// parser for specifications, modules, sequents and patterns files.
package kiv.parser

import kiv.expr.{FunType, Op, TyCo, TyOv, Type, Xov}
import kiv.module.Module
import kiv.prog.{Anydeclaration, Fpl, Proc, Procdecl, Procdeclaration, Proctype}
import kiv.signature.GlobalSig._
import kiv.signature.{Currentsig, Parsersig, Signature}
import kiv.spec.{BasicSpec3, EnrichedSpec4, Spec}
import kivbasic.printer.{Location, StringAndLocation, SymbolAndLocation, ZeroLocation}
import kivbasic.util.{Parsererror, Signatureerror, Typeerror}

import java.io.StringReader
import scala.collection.mutable.ListBuffer

object Parse {
  /** The ASCII forms of the symbols. */
  private val unicode: Map[String, String] = Map("|-" -> "⊢", "->" -> "→", "<->" -> "↔", "and" -> "∧", "or" -> "∨",
    "not" -> "¬", "all" -> "∀", "ex" -> "∃", "lambda" -> "λ", "*" -> "×", "<|" -> "⟨", "|>" -> "⟩")

  private val sectionWords = Set("sorts", "constants", "functions", "predicates", "procedures", "variables", "axioms",
    "declarations")

  private val reserved: Set[String] = sectionWords ++ Set("specification", "module", "end", "using", "export", "import",
    "lemmas", "patterns", "pattern", "from", "used", "for", "comment", "flexible", "true", "false", "skip", "abort", "if",
    "then", "else", "while", "do", "let", "in", "choose", "with", "ifnone", "and", "or", "not", "all", "ex", "lambda")

  /** The pre-spec, and the function that builds the spec for the unit's name. */
  def parse_prespec(text: String, projectSpecs: List[(String, Spec)]): (PreSpec, String => Spec) =
    new Parse(null, projectSpecs.toMap, null).specification(text)

  def parse_premodule(text: String, projectSpecs: List[(String, Spec)]): PreAnyModule =
    new Parse(null, projectSpecs.toMap, null).module(text)

  def parse_pretheoremlist(text: String, sig: Currentsig, projectSpecs: List[(String, Spec)]): PreTheoremList =
    new Parse(null, projectSpecs.toMap, sig.toParsersig(Nil)).theoremList(text)

  def parse_prepatterns(text: String, sig: Currentsig): PrePatternList =
    new Parse(null, Map.empty, sig.toParsersig(Nil)).patternList(text)
}

class Parse(unitinfo: AnyRef, projectSpecs: Map[String, Spec], parsersig: Parsersig) {
  import Parse._
  import Terminals._

  /** The signature read from used specs, and the one the unit declares itself. */
  private var base: Signature = Option(parsersig).map(_.signature).getOrElse(Signature.empty_signature())
  private var own: Signature = Signature.empty_signature()
  /** base ++ own, kept up to date by use and declare. */
  private var sig: Signature = base

  private def use(used: Signature): Unit = { base = base ++ used; sig = base ++ own }
  private def declare(change: Signature => Signature): Unit = { own = change(own); sig = base ++ own }
  /** The variables bound by enclosing binders. */
  private var bound: List[Xov] = Nil
  private val keywords = ListBuffer[StringAndLocation]()
  private var tokens: Vector[Terminal] = Vector()
  private var index = 0

  private def setText(text: String): Unit = {
    val lexer = new Lexer(new StringReader(text), this)
    val builder = Vector.newBuilder[Terminal]
    var terminal = lexer.nextToken()
    while (terminal.getId != EOF) { builder += terminal; terminal = lexer.nextToken() }
    tokens = (builder += terminal).result()
  }

  // ---- tokens

  private def peek: Terminal = tokens(index)
  private def next(): Terminal = { val t = peek; if (index < tokens.length - 1) index += 1; t }
  private def norm(t: Terminal): String = if (t.getId == SYMBOL || t.getId == IDENT) unicode.getOrElse(t.text, t.text) else t.text
  private def at(s: String): Boolean = (peek.getId == SYMBOL || peek.getId == IDENT) && norm(peek) == s
  private def accept(s: String): Boolean = at(s) && { next(); true }
  private def expect(s: String): Terminal = if (at(s)) next() else fail(s"'$s' expected")
  private def keyword(word: String): StringAndLocation = { val kw = strloc(expect(word)); keywords += kw; kw }
  private def progKeyword(word: String): StringAndLocation = strloc(expect(word))
  private def atName: Boolean = peek.getId == IDENT && !reserved(peek.text)
  private def name(): Terminal = if (atName) next() else fail("name expected")
  private def atEnd: Boolean = peek.getId == EOF
  private def expectEnd(): Unit = if (!atEnd) fail("end of file expected")

  private def fail(msg: String): Nothing = {
    val found = if (atEnd) "end of file" else s"'${peek.text}'"
    throw new Parsererror(s"$msg, but found $found", Some(peek.loc))
  }

  private def strloc(t: Terminal) = StringAndLocation(t.text, t.loc)
  private def symloc(t: Terminal) = SymbolAndLocation(Symbol(t.text), t.loc)
  private def span(from: Location, to: Location) =
    Location(from.line, from.column, from.position, to.position + to.length - from.position)

  private def sepBy[A](separator: String)(item: => A): List[A] = {
    val items = ListBuffer(item)
    while (accept(separator)) items += item
    items.toList
  }

  /** (values; vars): both lists may be empty, and the var part may be left out. */
  private def paramLists[A](item: => A): (List[A], List[A]) = {
    expect("(")
    val vals = if (at(";") || at(")")) Nil else sepBy(",")(item)
    val vars = if (accept(";") && !at(")")) sepBy(",")(item) else Nil
    expect(")")
    (vals, vars)
  }

  // ---- units

  private case class Sections(typeDefs: List[PreSigTyCo], types: List[PreType], opdefs: List[PreSigOp],
                              procdefs: List[PreSigProc], axioms: List[PreTheorem],
                              decls: List[(PreDeclaration, Anydeclaration)]) {
    def preSpec(specNames: List[PreSpecName]): PreSpec = PreSpecSections(keywords.toList, specNames, typeDefs, types,
      opdefs, procdefs, axioms, decls.map(_._1))
  }

  private def specNamed(t: Terminal): Spec =
    projectSpecs.getOrElse(t.text, throw new Signatureerror(s"unknown specification ${t.text}", Some(t.loc)))

  def specification(text: String): (PreSpec, String => Spec) = {
    setText(text)
    keyword("specification")
    val used = if (at("using")) {
      keyword("using")
      val names = sepBy(",")(name())
      expect(";")
      names.map(t => (PreSpecName(strloc(t)), specNamed(t)))
    } else Nil
    val usedSpecs = used.map(_._2)
    usedSpecs.foreach(spec => use(spec.specsignature))
    val sections = readSections()
    keyword("end"); keyword("specification"); expectEnd()
    val ownsig = own
    val decls = sections.decls.map(_._2)
    (sections.preSpec(used.map(_._1)), name =>
      if (usedSpecs.isEmpty) new BasicSpec3(name, ownsig, decls) else new EnrichedSpec4(name, usedSpecs, ownsig, decls))
  }

  def module(text: String): PreAnyModule = {
    setText(text)
    keyword("module")
    keyword("export"); val exportName = name(); expect(";")
    keyword("import"); val importName = name(); expect(";")
    val (exportSpec, importSpec) = (specNamed(exportName), specNamed(importName))
    use(importSpec.specsignature)
    val sections = readSections()
    keyword("end"); keyword("module"); expectEnd()
    val modulespec = new EnrichedSpec4("module", List(importSpec), own, sections.decls.map(_._2))
    val specNames = List(PreSpecName(strloc(exportName)), PreSpecName(strloc(importName)))
    PreModule(Module(modulespec, modulespec, exportSpec), sections.preSpec(Nil), keywords.toList, specNames)
  }

  def theoremList(text: String): PreTheoremList = {
    setText(text)
    val lemmas = keyword("lemmas")
    val theorems = ListBuffer[PreTheorem]()
    while (!atEnd) theorems += theorem()
    PreTheoremList(lemmas, theorems.toList)
  }

  def patternList(text: String): PrePatternList = {
    setText(text)
    val patternsKeyword = keyword("patterns")
    val patterns = ListBuffer[PrePattern]()
    while (!atEnd) {
      val start = keywords.length
      keyword("pattern")
      val patternName = strloc(name())
      val from = if (at("from")) { keyword("from"); Some(strloc(name())) } else None
      expect(":")
      val seq = sequent()
      val comment = optComment()
      patterns += PrePattern(keywords.drop(start).toList, patternName, from, seq, comment)
    }
    PrePatternList(patternsKeyword, patterns.toList)
  }

  // ---- signature sections

  private def atSectionEnd: Boolean = atEnd || (peek.getId == IDENT && (sectionWords(peek.text) || peek.text == "end"))

  private def readSections(): Sections = {
    val typeDefs = ListBuffer[PreSigTyCo]()
    val types = ListBuffer[PreType]()
    val opdefs = ListBuffer[PreSigOp]()
    val procdefs = ListBuffer[PreSigProc]()
    val axioms = ListBuffer[PreTheorem]()
    val decls = ListBuffer[(PreDeclaration, Anydeclaration)]()
    def section(word: String)(entry: => Unit): Unit = if (at(word)) { keyword(word); while (!atSectionEnd) entry }

    section("sorts") {
      for (t <- sepBy(",")(name())) {
        typeDefs += PreSigTyCo(symloc(t))
        declare(own => own.copy(sorts = own.sorts :+ TyCo(Symbol(t.text), 0)))
      }
      expect(";")
    }
    for (kind <- List("constants", "functions", "predicates")) section(kind) {
      val names = sepBy(",")(name())
      expect(":")
      val reader = new TypeReader
      val (domain, result) = reader.domain()
      val typ = (kind, domain, result) match {
        case ("predicates", _, None) => FunType(domain, bool_type)
        case ("constants", List(single), None) => single
        case (_, _, Some(res)) if kind != "predicates" => FunType(domain, res)
        case _ => fail(if (result.isEmpty) "'→' expected" else "';' expected")
      }
      expect(";")
      types += reader.pretype
      for (t <- names) {
        val op = Op(Symbol(t.text), typ)
        declare(own => kind match {
          case "constants" => own.copy(consts = own.consts :+ op)
          case "functions" => own.copy(functs = own.functs :+ op)
          case _ => own.copy(preds = own.preds :+ op)
        })
        opdefs += PreSigOp(symloc(t), typ, None)
      }
    }
    section("procedures") {
      val t = name()
      val reader = new TypeReader
      val (vals, vars) = paramLists(reader.fullType())
      expect(";")
      val proctype = Proctype(vals, vars)
      declare(own => own.copy(proclist = own.proclist :+ Proc(Symbol(t.text), proctype)))
      procdefs += PreSigProc(symloc(t), proctype)
      types += reader.pretype
    }
    section("variables") {
      val names = sepBy(",")(name())
      expect(":")
      val reader = new TypeReader
      val typ = reader.fullType()
      val flexible = at("flexible") && { keyword("flexible"); true }
      expect(";")
      types += reader.pretype
      declare(own => own.copy(vars = own.vars ++ names.map(t => Xov(Symbol(t.text), typ, flexible))))
    }
    section("axioms") { axioms += theorem() }
    section("declarations") { decls += declaration() }
    Sections(typeDefs.toList, types.toList, opdefs.toList, procdefs.toList, axioms.toList, decls.toList)
  }

  /** Reads written types and keeps their sorts and type variables. */
  private class TypeReader {
    private val tycos = ListBuffer[PreTyCo]()
    private val tyovs = ListBuffer[PreTyOv]()

    def pretype: PreType = PreType(tycos.toList, tyovs.toList)

    /** s1 × ... × sn [→ s] */
    def domain(): (List[Type], Option[Type]) = {
      val components = sepBy("×")(atomType())
      (components, if (accept("→")) Some(fullType()) else None)
    }

    def fullType(): Type = domain() match {
      case (List(single), None) => single
      case (args, Some(res)) => FunType(args, res)
      case _ => fail("'→' expected")
    }

    private def atomType(): Type =
      if (peek.getId == TYVAR) {
        val t = next()
        tyovs += PreTyOv(symloc(t))
        TyOv(Symbol(t.text))
      } else if (accept("(")) {
        val typ = fullType()
        expect(")")
        typ
      } else {
        val t = name()
        val tyco = if (t.text == bool_type.sym.name) bool_type else sig.sorts.find(_.sym.name == t.text)
          .getOrElse(throw new Signatureerror(s"unknown sort ${t.text}", Some(t.loc)))
        tycos += PreTyCo(symloc(t), tyco.arity)
        tyco
      }
  }

  // ---- theorems and declarations

  private def optComment(): Option[StringAndLocation] =
    if (at("comment")) {
      val start = next().loc
      expect(":")
      val text = if (peek.getId == COMMENTTEXT) next().text else ""
      Some(StringAndLocation(text, span(start, expect(";").loc)))
    } else { expect(";"); None }

  private def theorem(): PreSeqTheorem = {
    val start = keywords.length
    val theoremName = name()
    expect(":")
    val seq = sequent()
    val usedfors = if (at("used")) {
      keyword("used"); keyword("for"); expect(":")
      sepBy(",")(strloc(name()))
    } else Nil
    val lastPosition = tokens(index).loc
    val comment = optComment()
    PreSeqTheorem(strloc(theoremName), seq, usedfors, comment.getOrElse(StringAndLocation("", ZeroLocation)),
      keywords.drop(start).toList, Nil, span(theoremName.loc, comment.map(_.loc).getOrElse(lastPosition)))
  }

  private def sequent(): PreSeq = {
    def atSequentEnd = at(";") || at("used") || at("comment")
    val first = if (at("⊢")) Nil else sepBy(",")(expr())
    if (accept("⊢")) PreSeq(PreFl1(first), PreFl1(if (atSequentEnd) Nil else sepBy(",")(expr())))
    else first match {
      case List(fma) => PreSeq(PreFl1(Nil), PreFl1(List(fma)))
      case _ => fail("'⊢' expected")
    }
  }

  private def declaration(): (PreDeclaration, Anydeclaration) = {
    val t = name()
    val proc = sig.proclist.find(_.procsym.name == t.text)
      .getOrElse(throw new Signatureerror(s"unknown procedure ${t.text}", Some(t.loc)))
    val (vals, vars) = paramLists(variable())
    val body = prog()
    expect(";")
    val allvars = (vals ::: vars ::: body.getAllPreAnyXov).map(toXov).distinct
    (PreDeclaration(PreProc(proc, t.loc), vals ::: vars, body),
      Procdeclaration(t.text, Procdecl(proc, Fpl(vals.map(toXov), vars.map(toXov)), allvars), body))
  }

  private def toXov(xov: PreAnyXov): Xov = xov match {
    case prexov: PreXov => prexov.xov
    case poly: PrePolyXov => Xov(poly.polyxovsym, poly.typ, flexiblep = false)
  }

  // ---- expressions, loosest first

  def expr(): PreExpr = equiv()

  /** The operation at the current token, applied to the operand before it and the one that operand reads. */
  private def infix(op: Op, l: PreExpr, operand: => PreExpr): PreExpr = {
    val opLoc = next().loc
    PreAp(PreOp(op, Some(opLoc)), List(l, operand))
  }

  private def equiv(): PreExpr = { val l = imp(); if (at("↔")) infix(equiv_rop, l, equiv()) else l }

  private def imp(): PreExpr = { val l = or(); if (at("→")) infix(imp_rop, l, imp()) else l }

  private def or(): PreExpr = {
    var l = and()
    while (at("∨")) l = infix(or_op, l, and())
    l
  }

  private def and(): PreExpr = {
    var l = prefix()
    while (at("∧")) l = infix(and_op, l, prefix())
    l
  }

  private def prefix(): PreExpr =
    if (at("¬")) { val opLoc = next().loc; PreAp(PreOp(not_op, Some(opLoc)), List(prefix())) }
    else if (accept("⟨")) { val p = prog(); expect("⟩"); PreDia(p, prefix()) }
    else if (accept("[")) { val p = prog(); expect("]"); PreBox(p, prefix()) }
    else if (at("∀") || at("∃") || at("λ")) binder()
    else { val l = atom(); if (at("=")) infix(eq_rop, l, atom()) else l }

  private def binder(): PreExpr = {
    val binderToken = next()
    val kw = strloc(binderToken)
    keywords += kw
    val names = sepBy(",")(name())
    val written = if (accept(":")) { val reader = new TypeReader; val typ = reader.fullType(); Some((reader.pretype, typ)) } else None
    expect(".")
    val vars = names.map { t =>
      val sym = Symbol(t.text)
      val xov = written match {
        case Some((_, typ)) => Xov(sym, typ, flexiblep = false)
        case None => sig.vars.find(_.xovsym == sym).getOrElse(Xov(sym, polyType(sym), flexiblep = false))
      }
      PreXov(xov, Some(t.loc))
    }
    val outer = bound
    bound = vars.map(_.xov) ::: bound
    val body = try expr() finally bound = outer
    val vl = PreVl1(vars, written.map(_._1))
    norm(binderToken) match {
      case "∀" => PreAll(kw, vl, body)
      case "∃" => PreEx(kw, vl, body)
      case _ => PreLambda(kw, vl, body)
    }
  }

  private def atom(): PreExpr = {
    val t = peek
    t.getId match {
      case NUMBER => next(); PreNumint(BigInt(t.text), t.loc)
      case STRING => next(); PreNumstring(t.text, t.loc)
      case METAVAR => next(); PreExprmv(strloc(t))
      case IDENT if t.text == "true" || t.text == "false" =>
        next(); PreOp(if (t.text == "true") true_op else false_op, Some(t.loc))
      case IDENT if atName =>
        next()
        val fct = resolve(t)
        if (at("(")) application(fct, t) else fct
      case _ if accept("(") => val e = expr(); expect(")"); e
      case _ => fail("expression expected")
    }
  }

  private def application(fct: PreExpr, t: Terminal): PreExpr = {
    expect("(")
    val args = sepBy(",")(expr())
    expect(")")
    fct.typ match {
      case FunType(argtypes, _) if argtypes.length == args.length => PreAp(fct, args)
      case FunType(argtypes, _) =>
        throw new Typeerror(s"${t.text} takes ${argtypes.length} argument(s) but is applied to ${args.length}", Some(t.loc))
      case _ => throw new Typeerror(s"${t.text} is not a function", Some(t.loc))
    }
  }

  /** A bound or declared variable, else an operation, else a variable known by its prefix. */
  private def resolve(t: Terminal): PreExpr = {
    val sym = Symbol(t.text)
    bound.find(_.xovsym == sym).orElse(sig.vars.find(_.xovsym == sym)) match {
      case Some(xov) => PreXov(xov, Some(t.loc))
      case None => sig.ops.find(_.opsym == sym) match {
        case Some(op) => PreOp(op, Some(t.loc))
        case None => PrePolyXov(sym, polyType(sym), Some(t.loc))
      }
    }
  }

  /** The type of the declared variable with the name's prefix (as written or in lower case), else 'a. */
  private def polyType(sym: Symbol): Type = {
    val prefix = Xov.prefixOf(sym).name
    sig.vars.find(v => v.xovsym.name == prefix || v.xovsym.name == prefix.toLowerCase).map(_.typ)
      .getOrElse(TyOv(Symbol("'a")))
  }

  private def variable(): PreAnyXov = {
    val t = name()
    resolve(t) match {
      case xov: PreAnyXov => xov
      case _ => throw new Parsererror(s"variable expected, but found '${t.text}'", Some(t.loc))
    }
  }

  // ---- programs

  private def prog(): PreProg =
    if (at("skip")) PreSkip(List(progKeyword("skip")))
    else if (at("abort")) PreAbort(List(progKeyword("abort")))
    else if (accept("{")) {
      val progs = ListBuffer(prog())
      while (accept(";") && !at("}")) progs += prog()
      expect("}")
      progs.toList.reduceRight(PreComp)
    } else if (at("if")) {
      val kwIf = progKeyword("if"); val cond = expr(); val kwThen = progKeyword("then"); val prog1 = prog()
      if (at("else")) { val kwElse = progKeyword("else"); PreIf(List(kwIf, kwThen, kwElse), cond, prog1, Some(prog())) }
      else PreIf(List(kwIf, kwThen), cond, prog1, None)
    } else if (at("while")) {
      val kwWhile = progKeyword("while"); val cond = expr(); val kwDo = progKeyword("do")
      PreWhile(List(kwWhile, kwDo), cond, prog())
    } else if (at("let")) {
      val kwLet = progKeyword("let")
      val decls = sepBy(",") { val v = variable(); expect("="); PreVardecl(v, expr()) }
      val kwIn = progKeyword("in")
      PreLet(List(kwLet, kwIn), PreVdl1(decls), prog())
    } else if (at("choose")) {
      val kwChoose = progKeyword("choose"); val vars = sepBy(",")(variable()); val kwWith = progKeyword("with")
      val cond = expr(); val kwIn = progKeyword("in"); val body = prog()
      if (at("ifnone")) {
        val kwIfnone = progKeyword("ifnone")
        PreChoose(List(kwChoose, kwWith, kwIn, kwIfnone), PreVl1(vars, None), cond, body, Some(prog()))
      } else PreChoose(List(kwChoose, kwWith, kwIn), PreVl1(vars, None), cond, body, None)
    } else if (atName && peek.text.endsWith("#")) {
      val t = next()
      val (vals, vars) = paramLists(expr())
      PreCall(strloc(t), sig.proclist.find(_.procsym.name == t.text), vals, vars)
    } else if (atName) {
      val lhs = variable()
      val assign = progKeyword(":=")
      PreParasg1(lhs, List(assign), expr())
    } else fail("program expected")
}
