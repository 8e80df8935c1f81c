/*
 * Checks the COBOL grammar directly, and checks graphs that GarvonoEngine builds from test
 * programs. syntaxErrors runs the lexer and parser alone. The other tests build a
 * CodePropertyGraph through TestCobol's helpers and the engine's builder calls. They then assert
 * node types, string properties and control-flow edges. Programs written inline go to a fresh
 * temporary directory for each test.
 */
package garvono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garvono.antlr.Cobol85Lexer;
import garvono.antlr.Cobol85Parser;
import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;
import garvono.cpg.CpgNode.NodeType;

/** The grammar, GarvonoEngine's set-up and the AST pass of CpgBuilderVisitor. */
class GarvonoEngineTest {

    /**
     * JUnit creates and deletes this directory for each test, so inline programs don't collide.
     */
    @TempDir Path tmp;

    /**
     * Collects the errors of both lexer and parser as "line:pos message". An empty list means the
     * program parsed without errors.
     */
    private static List<String> syntaxErrors(String source) {
        List<String> errors = new ArrayList<>();
        BaseErrorListener collect = new BaseErrorListener() {
            @Override
            public void syntaxError(Recognizer<?, ?> r, Object symbol, int line, int pos, String msg,
                                    RecognitionException e) {
                errors.add(line + ":" + pos + " " + msg);
            }
        };
        Cobol85Lexer lexer = new Cobol85Lexer(CharStreams.fromString(source));
        // Removing the default console listeners keeps errors out of the test output; they end up
        // only in the list.
        lexer.removeErrorListeners();
        lexer.addErrorListener(collect);
        Cobol85Parser parser = new Cobol85Parser(new CommonTokenStream(lexer));
        parser.removeErrorListeners();
        parser.addErrorListener(collect);
        // Parses from programUnit, the rule a whole program is checked against.
        parser.programUnit();
        return errors;
    }

    @Test
    void grammarParsesEachKindOfProgram() throws Exception {
        assertEquals(List.of(), syntaxErrors(Files.readString(TestCobol.DIR.resolve("PAYDEMO.cbl"))));
        assertEquals(List.of(), syntaxErrors(Files.readString(TestCobol.DIR.resolve("GOTODEMO.cbl"))));
        // Written in lower case on purpose, so a passing assertion shows that lower-case keywords
        // parse, along with COMP-3, edited PIC, OCCURS, EVALUATE, COMPUTE with ON SIZE ERROR,
        // STRING, CALL, FUNCTION, INSPECT, PERFORM TIMES and GOBACK.
        String other = Files.readString(TestCobol.write(tmp, "OTHERS", """
                       01  ws-name            pic x(20).
                       01  ws-amount          pic 9(5)v99 comp-3.
                       01  ws-edit            pic zz,zz9.99.
                       01  ws-parts.
                           05 ws-part         pic x(5) occurs 3 times.
                """, """
                       main section.
                       begin-para.
                           evaluate true
                               when ws-amount > 100
                                   compute ws-amount rounded = ws-amount * 1.5
                                       on size error display 'too big'
                                   end-compute
                               when other
                                   continue
                           end-evaluate
                           string ws-name delimited by space into ws-edit
                           call 'SUBPROG' using ws-name ws-amount
                           move function upper-case(ws-name) to ws-name
                           inspect ws-name replacing all 'a' by 'b'
                           perform 3 times
                               subtract 1 from ws-amount
                           end-perform
                           goback.
                """));
        assertEquals(List.of(), syntaxErrors(other));
    }

    @Test
    void buildsTheAstOfAProgram() throws Exception {
        CodePropertyGraph cpg = TestCobol.cpg("PAYDEMO.cbl");
        // Paragraph nodes come back in source order, with their names as written.
        assertEquals(List.of("0000-MAIN", "1000-INIT", "2000-READ", "3000-CALC", "3999-EXIT", "4000-ERROR",
                        "8000-UNUSED", "9000-FINISH"),
                cpg.getNodesByType(NodeType.PARAGRAPH).stream().map(CpgNode::getName).collect(Collectors.toList()));
        // Properties are strings, so the level is compared as "77", and the PIC clause is kept as
        // its text.
        assertEquals("S9(7)V99", TestCobol.dataItem(cpg, "EMP-SALARY").getProperty("picType"));
        assertEquals("77", TestCobol.dataItem(cpg, "WS-COUNT").getProperty("level"));
        assertEquals(List.of(), cpg.getDataItemsByName("END-OF-FILE"), "an 88 entry is no data item");
    }

    @Test
    void statementsAreReadFromTheirSourceText() throws Exception {
        CodePropertyGraph cpg = TestCobol.cpg(tmp, "STMTS", """
                       01  WS-EOF             PIC X.
                       01  WS-A               PIC X.
                """, """
                       MAIN-PARA.
                           IF WS-A = 'X'
                               MOVE 'Y' TO WS-EOF
                           END-IF
                           READ IN-FILE
                               AT END MOVE 'Y' TO WS-EOF
                           END-READ
                           PERFORM SUB-PARA UNTIL WS-EOF = 'Y'
                           IF WS-A = 'Z'
                               PERFORM OTHER-PARA
                           END-IF
                           DELETE IN-FILE RECORD
                               INVALID KEY DISPLAY 'NONE'
                           END-DELETE
                           STOP RUN.
                       SUB-PARA.
                           DISPLAY 'READ ERROR ' WS-ADD-COUNT.
                       OTHER-PARA.
                           DISPLAY WS-A.
                """);
        // An IF or READ holding a MOVE is no MOVE statement, and the build goes on past it.
        assertEquals(NodeType.STMT_OTHER, cpg.findNodeById("STMTS#STMT_OTHER#9").orElseThrow().getType());
        // A READ with an AT END clause carries hasAtEnd as the string "true".
        assertEquals("true", cpg.getNodesByType(NodeType.STMT_READ).get(0).getProperty("hasAtEnd"));
        // READ in a literal and ADD in a data name are no keywords.
        assertTrue(cpg.findNodeById("STMTS#STMT_DISPLAY#24").isPresent());
        // Uses a set, so it doesn't matter that one target comes from PERFORM … UNTIL and the
        // other from a PERFORM nested in an IF.
        assertEquals(Set.of("SUB-PARA", "OTHER-PARA"), cpg.getNodesByType(NodeType.STMT_PERFORM).stream()
                .map(p -> p.getProperty("performTarget")).collect(Collectors.toSet()));
        assertEquals("true", cpg.getNodesByType(NodeType.STMT_DELETE).get(0).getProperty("hasInvalidKey"));
        // Exactly one STOP node, so the STOP RUN is counted once.
        assertEquals(1, cpg.getNodesByType(NodeType.STMT_STOP).size());
        // Every PERFORM has exactly one CFG_PERFORM successor; the node's toString names any
        // failing PERFORM.
        cpg.getNodesByType(NodeType.STMT_PERFORM).forEach(p ->
                assertEquals(1, cpg.successorsVia(p, CpgEdge.EdgeType.CFG_PERFORM).size(), p.toString()));
    }

    @Test
    void fixedFormatStripsSequenceAndIdentificationAreas() throws Exception {
        // With fixed format on, the sequence and identification areas are removed before parsing.
        CodePropertyGraph cpg = new GarvonoEngine().addSourceFile(TestCobol.DIR.resolve("FIXDEMO.cbl"))
                .setFixedFormat(true).buildCpg();
        assertEquals(Set.of("FIXDEMO"), cpg.getProgramNames());
        assertEquals("9(4)", TestCobol.dataItem(cpg, "WS-A").getProperty("picType"));
        CpgNode move = cpg.getNodesByType(NodeType.STMT_MOVE).get(0);
        // Line numbers stay those of the file even after the columns are stripped.
        assertEquals(10, move.getLine());
        // The destination comes out as exactly WS-B, with nothing from the stripped columns
        // attached.
        assertEquals("WS-B", move.getProperty("moveDests"));
        // A line holding only its sequence number is blank, and SUB-PARA after it is parsed.
        assertEquals(List.of(TestCobol.paragraph(cpg, "SUB-PARA")), cpg.successorsVia(
                cpg.getNodesByType(NodeType.STMT_PERFORM).get(0), CpgEdge.EdgeType.CFG_PERFORM));
    }

    @Test
    void buildsSeveralFilesOfADirectoryIntoOneGraph() throws Exception {
        // PROGB goes in a nested directory, so the assertions show that addSourceDirectory
        // searches subdirectories.
        Path sub = Files.createDirectories(tmp.resolve("src/sub"));
        TestCobol.write(tmp.resolve("src"), "PROGA", "", "       P-A.\n           STOP RUN.\n");
        // Renamed from .cbl to the upper-case .COB extension, which must also be picked up as a
        // program.
        Files.move(TestCobol.write(sub, "PROGB", "", "       P-B.\n           STOP RUN.\n"), sub.resolve("PROGB.COB"));
        Files.writeString(sub.resolve("notes.txt"), "not cobol");
        // A copybook and a text file sit next to the programs; neither may add a program name.
        Files.writeString(sub.resolve("REC.cpy"), "       01  REC.\n           05 REC-F    PIC X.\n");

        CodePropertyGraph cpg = new GarvonoEngine().addSourceDirectory(tmp.resolve("src"))
                .setFixedFormat(false).setOutputDir(tmp.resolve("out")).buildCpg();
        assertEquals(Set.of("PROGA", "PROGB"), cpg.getProgramNames(), "a copybook is no program");
        assertTrue(Files.exists(tmp.resolve("out/cpg.graphml")));

        // An engine with no sources refuses to build.
        assertThrows(IllegalStateException.class, () -> new GarvonoEngine().buildCpg());
    }
}
