/*
 * Tests go-to-definition through a TestSession: each case writes a small project to a temporary
 * folder, opens one file and asks for the definition at a word's position. A found definition
 * comes back as one location at the start of the defining unit's file, and an empty list stands
 * for none. Cases cover the project's own units, a module unit and a library reached through the
 * configured KIV home.
 */
package languageserver

import com.google.gson.JsonObject
import languageserver.Fixtures._
import org.eclipse.lsp4j.{DidChangeConfigurationParams, Location, Position, Range}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.io.File
import java.nio.file.Files

class DefinitionTest {
  private def at(file: File) = List(new Location(file.toURI.toString, new Range(new Position(0, 0), new Position(0, 0))))

  @Test def definitionFindsTheDefiningSpecOfTheProject(): Unit = {
    // The patterns file names "nowhere", which is no unit of the devgraph.
    val session = project("specs/list/patterns" -> "patterns\n  pattern pt from nowhere : $phi;\n")
    session.open(listSpec)
    val natFile = new File(session.projectDir, "specs/nat/specification")
    assertEquals(at(natFile), session.definition(listSpec, "nat"))
    assertEquals(at(natFile), session.definition(listSpec, "succ(n)"))
    // The first "nat." is the sort of the quantified k in ax3, so a sort use also leads to the nat
    // specification.
    assertEquals(at(natFile), session.definition(listSpec, "nat.", 0))
    assertEquals(at(natFile), session.definition(listSpec, "inc#"))
    // f is declared in list itself, so the answer is list's own file.
    assertEquals(at(new File(session.projectDir, listSpec)), session.definition(listSpec, "f(x"))
    // The variable x at "x, e" gets no location at all.
    assertEquals(Nil, session.definition(listSpec, "x, e"))
    session.open("specs/list/patterns")
    assertEquals(Nil, session.definition("specs/list/patterns", "nowhere"))
  }

  @Test def definitionInAModuleUnitOfTheDevgraph(): Unit = {
    val module = "module\n  export nat;\n  import list;\n  sorts stack;\n  procedures push#(elem; stack);\n" +
      "  variables st : stack;\n  declarations\n    push#(x; st) { if p(x) then x := e };\nend module\n"
    // The devgraph lists stack after nat and list, and its folder holds only a module file, so the
    // module sees both earlier units.
    val session = new TestSession("devgraph" -> "nat\nlist\nstack\n", "specs/nat/specification" -> nat,
      listSpec -> list, "specs/stack/module" -> module)
    session.open("specs/stack/module")
    val listFile = new File(session.projectDir, listSpec)
    assertEquals(at(listFile), session.definition("specs/stack/module", "elem"))
    assertEquals(at(listFile), session.definition("specs/stack/module", "p(x)"))
    assertEquals(at(listFile), session.definition("specs/stack/module", "e }"))
    assertEquals(at(new File(session.projectDir, "specs/nat/specification")), session.definition("specs/stack/module", "nat"))
    // The module's own sort stack yields no location, unlike f in list, which yields its own file.
    assertEquals(Nil, session.definition("specs/stack/module", "stack)"))
  }

  @Test def definitionFindsLibrariesOfTheKivHome(): Unit = {
    val libraryDir = Files.createTempDirectory("kivlibrary").toFile
    val setsFile = new File(libraryDir, "specs/sets/specification")
    setsFile.getParentFile.mkdirs()
    Files.writeString(setsFile.toPath, "specification\n  sorts set;\n  constants empty : set;\nend specification\n")
    val home = Files.createTempDirectory("kivhome").toFile
    new File(home, "projects").mkdirs()
    // The projects file names one library, "basic", by its folder.
    Files.writeString(new File(home, "projects/projects").toPath, s"basic ${libraryDir.getPath}\n")
    // list now uses the library unit sets and mentions its constant empty in a new axiom, so both
    // names need the library to resolve.
    val listText = list.replace("using nat;", "using nat, sets;").replace("variables x, y : elem;", "variables x, y : elem; s : set;")
      .replace("  declarations", "    ax4 : s = empty;\n  declarations")
    val session = new TestSession("devgraph" -> s"nat\nsets lib basic ${libraryDir.getPath}\nlist\n",
      "specs/nat/specification" -> nat, listSpec -> listText)
    def configure(kivHome: File): Unit = {
      val settings = new JsonObject
      settings.addProperty("kivHome", kivHome.getPath)
      session.server.getWorkspaceService.didChangeConfiguration(new DidChangeConfigurationParams(settings))
    }
    session.open(listSpec)
    // A home without a projects file leaves the library unknown, so sets has no definition.
    configure(Files.createTempDirectory("emptyhome").toFile)
    assertEquals(Nil, session.definition(listSpec, "sets"))
    // Switching the home changes the answer for the document that is already open, with no
    // reopening in between.
    configure(home)
    assertEquals(at(setsFile), session.definition(listSpec, "sets"))
    assertEquals(at(setsFile), session.definition(listSpec, "empty"))
  }
}
