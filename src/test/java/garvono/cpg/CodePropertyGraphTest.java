/*
 * Checks the query methods of CodePropertyGraph on graphs built from sample COBOL programs:
 * data-flow reachability and paths, control-flow reachability, unreachable paragraphs and GO TO
 * edge counts. TestCobol builds each graph either from a sample file or from data and procedure
 * text written into the temporary directory. The tests then read the node properties that the
 * builders set. The last test also runs DfgBuilder.propagatePiiTags twice, to show that PII edges
 * are not added again.
 */
package garvono.cpg;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garvono.TestCobol;
import garvono.ast.DfgBuilder;
import garvono.cpg.CpgNode.NodeType;

/** The analysis calls of the graph, and what CfgBuilder and DfgBuilder add to it. */
class CodePropertyGraphTest {

    /**
     * JUnit injects a fresh temporary directory into each test, and TestCobol writes the inline
     * programs there.
     */
    @TempDir Path tmp;

    @Test
    void answersDataFlowAndControlFlowQueries() throws Exception {
        CodePropertyGraph cpg = TestCobol.cpg("PAYDEMO.cbl");
        CpgNode salary = TestCobol.dataItem(cpg, "emp-salary");
        CpgNode temp = TestCobol.dataItem(cpg, "WS-TEMP");
        CpgNode total = TestCobol.dataItem(cpg, "WS-TOTAL");

        assertTrue(cpg.dfgReachableFrom(salary).containsAll(List.of(temp, total)));
        List<CpgNode> path = cpg.dfgPathTo(salary, total);
        // The three data items sit at indexes 0, 2 and 4 of the path, so one linking node lies
        // between each pair along the flow.
        assertEquals(List.of(salary, temp, total), List.of(path.get(0), path.get(2), path.get(4)));
        // Data flow is directed, so the reverse query finds no path and answers with an empty list
        // rather than null.
        assertEquals(List.of(), cpg.dfgPathTo(total, salary));

        // Paragraphs reach each other through their statements, so only the entry paragraph is
        // CFG-reachable from itself.
        CpgNode performError = cpg.getNodesByType(NodeType.STMT_PERFORM).stream()
                .filter(p -> "4000-ERROR".equals(p.getProperty("performTarget"))).findFirst().orElseThrow();
        // List.copyOf keeps the iteration order, so the start statement comes first, then the
        // paragraph its PERFORM reaches, and nothing beyond that paragraph.
        assertEquals(List.of(performError, TestCobol.paragraph(cpg, "4000-ERROR")),
                List.copyOf(cpg.cfgReachableFrom(performError)));
        List<String> unreachable = cpg.unreachableParagraphs().stream().map(CpgNode::getName)
                .collect(Collectors.toList());
        // The entry paragraph must not count as unreachable even though no edge leads into it.
        assertEquals(7, unreachable.size());
        assertFalse(unreachable.contains("0000-MAIN"));
        // PAYDEMO has no GO TO, while GOTODEMO's four GO TO statements each yield one CFG_GOTO
        // edge.
        assertEquals(0, cpg.countGotoEdges());
        assertEquals(4, TestCobol.cpg("GOTODEMO.cbl").countGotoEdges());
    }

    @Test
    void cfgLeavesUnknownTargetsUnresolved() throws Exception {
        // The data division text is empty, and every jump target below except SUB-PARA names no
        // paragraph.
        CodePropertyGraph cpg = TestCobol.cpg(tmp, "CFG", "", """
                       MAIN-PARA.
                           PERFORM NOWHERE-PARA.
                           PERFORM SUB-PARA THRU NO-END.
                           GO TO LOST-PARA.
                       SUB-PARA.
                           STOP RUN.
                """);
        List<CpgNode> performs = cpg.getNodesByType(NodeType.STMT_PERFORM);
        // An unknown PERFORM target is kept by name under unresolvedTarget and produces no
        // CFG_PERFORM edge.
        assertEquals("NOWHERE-PARA", performs.get(0).getProperty("unresolvedTarget"));
        assertEquals(List.of(), cpg.successorsVia(performs.get(0), CpgEdge.EdgeType.CFG_PERFORM));
        // A known start with an unknown THRU end keeps the start edge alone.
        assertEquals(List.of(TestCobol.paragraph(cpg, "SUB-PARA")),
                cpg.successorsVia(performs.get(1), CpgEdge.EdgeType.CFG_PERFORM));
        // Without a resolved THRU end, no line span is recorded for the range.
        assertNull(performs.get(1).getProperty("performThruSpanLines"));
        assertEquals("LOST-PARA", cpg.getNodesByType(NodeType.STMT_GOTO).get(0).getProperty("unresolvedTarget"));
        // The unresolved GO TO adds no edge, so the count stays at zero.
        assertEquals(0, cpg.countGotoEdges());
    }

    @Test
    void dfgMarksTransitiveMovesAndPropagatesPii() throws Exception {
        // WS-HOLD is written twice before it is read, first from WS-SSN and then from WS-OTHER.
        CodePropertyGraph cpg = TestCobol.cpg(tmp, "DFG", """
                       01  WS-SSN             PIC 9(9).
                       01  WS-HOLD            PIC 9(9).
                       01  WS-OUT             PIC 9(9).
                       01  WS-OTHER           PIC 9(9).
                """, """
                       MAIN-PARA.
                           MOVE WS-SSN TO WS-HOLD.
                           MOVE WS-OTHER TO WS-HOLD.
                           MOVE WS-HOLD TO WS-OUT.
                           MOVE WS-OTHER TO WS-OUT.
                """);
        List<CpgNode> moves = cpg.getNodesByType(NodeType.STMT_MOVE);
        // The first MOVE reads WS-SSN, which no earlier statement writes, so it is not transitive.
        assertNull(moves.get(0).getProperty("transitiveMove"));
        // The third MOVE reads WS-HOLD, which earlier MOVEs wrote; transitiveSource names the
        // later writer's source, WS-OTHER, not WS-SSN.
        assertEquals("true", moves.get(2).getProperty("transitiveMove"));
        assertEquals("WS-OTHER", moves.get(2).getProperty("transitiveSource"), "the nearest earlier write");
        // WS-OTHER is never written, so the MOVE that reads it is not transitive either.
        assertNull(moves.get(3).getProperty("transitiveMove"));

        CpgNode ssn = TestCobol.dataItem(cpg, "WS-SSN");
        // Only the SSN item is tagged, so every PII edge below must start from it.
        ssn.setPiiTagged(true);
        DfgBuilder dfg = new DfgBuilder(cpg);
        dfg.propagatePiiTags();
        // The second call must find nothing new; otherwise the count of four below would grow.
        dfg.propagatePiiTags();
        List<CpgNode> tainted = cpg.successorsVia(ssn, CpgEdge.EdgeType.PII_FLOWS_TO);
        // The taint runs from WS-SSN through the first MOVE into WS-HOLD, then through the third
        // MOVE into WS-OUT: two statements and two items.
        assertEquals(4, tainted.size(), "two MOVEs and two items, each once");
        assertTrue(tainted.contains(TestCobol.dataItem(cpg, "WS-OUT")));
        // WS-OTHER only flows into WS-HOLD and never receives anything from WS-SSN, so it stays
        // untainted.
        assertFalse(tainted.contains(TestCobol.dataItem(cpg, "WS-OTHER")));
    }
}
