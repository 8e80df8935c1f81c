/*
 * Tests the smell detectors that read only the graph, either on sample programs or on small graphs
 * assembled by hand. The para helper adds a paragraph with its line span, and stmt hangs a
 * statement under it by an AST_PARENT_OF edge; that is all the hand-built graphs contain. The
 * severities helper reduces a report to entity name and severity for comparison. Most detectors
 * get one test on parsed code and one that steps through their severity bands with chosen sizes.
 */
package garvono.smells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garvono.TestCobol;
import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge.EdgeType;
import garvono.cpg.CpgNode;
import garvono.cpg.CpgNode.NodeType;

/** The detectors that read the graph alone: S1, S2, S3, S4, S5, S7 and S8. */
class GraphSmellsTest {

    @TempDir Path tmp;

    /** Entity name to severity, in report order. */
    private static Map<String, Severity> severities(SmellReport report) {
        // A repeated entity name keeps only its last severity, and comparing with Map.of ignores
        // the order.
        Map<String, Severity> bySeverity = new LinkedHashMap<>();
        report.getFindings().forEach(f -> bySeverity.put(f.getEntityName(), f.getSeverity()));
        return bySeverity;
    }

    private static CpgNode para(CodePropertyGraph cpg, String program, String name, int line, int lineEnd) {
        CpgNode p = CpgNode.ofParagraph(program, name, line);
        // Stored as text, as node properties are strings; the paragraph spans from line through
        // lineEnd.
        p.setProperty("lineEnd", String.valueOf(lineEnd));
        return cpg.addNode(p);
    }

    private static CpgNode stmt(CodePropertyGraph cpg, CpgNode para, NodeType type, int line) {
        // The statement is linked to the graph only through the edge added next.
        CpgNode s = CpgNode.ofStatement(para.getProgramName(), type, line);
        cpg.addEdge(para, s, EdgeType.AST_PARENT_OF, null, line);
        return s;
    }

    // ── S1 GO TO spaghetti ───────────────────────────────────────────────

    @Test
    void s1RatesTheGoToRatioOfAProgram() throws Exception {
        SmellReport report = new S1_GotoSpaghettiDetector(TestCobol.cpg("GOTODEMO.cbl")).detect();
        assertEquals(Map.of("GOTODEMO", Severity.CRITICAL), severities(report));
        // Four of GOTODEMO's seven statements are GO TOs.
        assertTrue(report.getFindings().get(0).getExtraDetail().startsWith("gotoCount=4;totalStatements=7;"));
    }

    @Test
    void s1BandsAndSkipsProgramsUnderTwoPercent() {
        CodePropertyGraph cpg = new CodePropertyGraph();
        // GO TO ratios of 20, 10, 5 and 2 percent, and 1 in 51 at about 1.96 percent, which falls
        // under the cut-off.
        int[][] programs = {{10, 2}, {10, 1}, {20, 1}, {50, 1}, {51, 1}};   // statements, GO TOs
        for (int[] p : programs) {
            // Each program is named after its numbers; for example, P10-2 holds 10 statements, 2
            // of them GO TOs.
            CpgNode para = para(cpg, "P" + p[0] + "-" + p[1], "MAIN", 1, 1);
            for (int i = 0; i < p[0]; i++) {
                // The first p[1] statements are GO TOs and the rest are plain; statement lines
                // start at 2.
                stmt(cpg, para, i < p[1] ? NodeType.STMT_GOTO : NodeType.STMT_OTHER, i + 2);
            }
        }
        Map<String, Severity> found = new LinkedHashMap<>();
        new S1_GotoSpaghettiDetector(cpg).detect().getFindings()
                .forEach(f -> found.put(f.getProgramName(), f.getSeverity()));
        assertEquals(Map.of("P10-2", Severity.CRITICAL, "P10-1", Severity.HIGH,
                "P20-1", Severity.MEDIUM, "P50-1", Severity.LOW), found);
    }

    // ── S2 dead paragraph ────────────────────────────────────────────────

    @Test
    void s2ReportsParagraphsThatNoPerformOrGoToReaches() throws Exception {
        assertEquals(Map.of("8000-UNUSED", Severity.LOW),
                severities(new S2_DeadParagraphDetector(TestCobol.cpg("PAYDEMO.cbl")).detect()));
        // GO TO reaches 200-ADD and 900-DONE; DEPENDING ON keeps only its first target.
        assertEquals(List.of("300-REMOVE"), List.copyOf(
                severities(new S2_DeadParagraphDetector(TestCobol.cpg("GOTODEMO.cbl")).detect()).keySet()));
    }

    @Test
    void s2RatesDeadParagraphsByTheirLength() {
        CodePropertyGraph cpg = new CodePropertyGraph();
        // Marked as the entry paragraph, so it is never reported as dead, even though nothing
        // reaches it.
        para(cpg, "P", "ENTRY", 1, 2).setProperty("entryParagraph", "true");
        // Spans of 9, 10, 20 and 50 lines (lineEnd minus line plus one) fall into the four
        // severity bands.
        para(cpg, "P", "NINE", 10, 18);
        para(cpg, "P", "TEN", 20, 29);
        para(cpg, "P", "TWENTY", 30, 49);
        para(cpg, "P", "FIFTY", 50, 99);
        assertEquals(Map.of("NINE", Severity.LOW, "TEN", Severity.MEDIUM, "TWENTY", Severity.HIGH,
                "FIFTY", Severity.CRITICAL), severities(new S2_DeadParagraphDetector(cpg).detect()));
    }

    // ── S3 long paragraph ────────────────────────────────────────────────

    @Test
    void s3FlagsParagraphsOverTheThresholdsInForce() throws Exception {
        CodePropertyGraph cpg = TestCobol.cpg("PAYDEMO.cbl");
        // With the default thresholds, no PAYDEMO paragraph is long.
        assertEquals(0, new LongParagraphDetector(cpg).detect().totalFindings());
        // 0000-MAIN holds five statements, 3000-CALC four, the others two at most.
        assertEquals(Map.of("0000-MAIN", Severity.CRITICAL, "3000-CALC", Severity.HIGH),
                severities(new LongParagraphDetector(cpg).withStmtThreshold(2).detect()));
    }

    @Test
    void s3SeverityFollowsHowFarAndHowManyThresholdsArePassed() {
        CodePropertyGraph cpg = new CodePropertyGraph();
        int[][] paragraphs = {{11, 1}, {11, 11}, {16, 1}, {21, 1}};   // lines, statements
        for (int[] p : paragraphs) {
            CpgNode para = para(cpg, "P", "L" + p[0] + "-S" + p[1], 100 * p[0] + p[1], 100 * p[0] + p[1] + p[0] - 1);
            for (int i = 0; i < p[1]; i++) {
                stmt(cpg, para, NodeType.STMT_OTHER, para.getLine() + i);
            }
        }
        // With both thresholds at 10: exceeding only the line threshold gives LOW, exceeding both
        // gives MEDIUM, and 16 or 21 lines alone rate HIGH and CRITICAL.
        assertEquals(Map.of("L11-S1", Severity.LOW, "L11-S11", Severity.MEDIUM, "L16-S1", Severity.HIGH,
                        "L21-S1", Severity.CRITICAL),
                severities(new LongParagraphDetector(cpg).withLineThreshold(10).withStmtThreshold(10).detect()));
    }

    // ── S4 redundant MOVE chain ──────────────────────────────────────────

    @Test
    void s4FindsAMoveChainThroughAnIntermediateItem() throws Exception {
        assertEquals(Map.of("EMP-SALARY -> WS-TEMP -> WS-TOTAL", Severity.MEDIUM),
                severities(new S4_RedundantMoveChainDetector(TestCobol.cpg("PAYDEMO.cbl")).detect()));
    }

    @Test
    void s4SkipsDigitSourcesAndRatesByChainLength() throws Exception {
        // A literal feeds WS-A, then three MOVEs pass the value on along WS-B, WS-C and WS-D.
        CodePropertyGraph cpg = TestCobol.cpg(tmp, "CHAIN", """
                       01  WS-A               PIC 9.
                       01  WS-B               PIC 9.
                       01  WS-C               PIC 9.
                       01  WS-D               PIC 9.
                """, """
                       MAIN-PARA.
                           MOVE 5 TO WS-A.
                           MOVE WS-A TO WS-B.
                           MOVE WS-B TO WS-C.
                           MOVE WS-C TO WS-D.
                """);
        // The literal 5 does not start a chain, so the longest chain begins at WS-A with four
        // items (HIGH); the chain of three starting at WS-B rates MEDIUM.
        assertEquals(Map.of("WS-A -> WS-B -> WS-C -> WS-D", Severity.HIGH, "WS-B -> WS-C -> WS-D", Severity.MEDIUM),
                severities(new S4_RedundantMoveChainDetector(cpg).detect()));
    }

    // ── S5 missing error handling ────────────────────────────────────────

    @Test
    void s5ReportsFileIoWithoutItsErrorClause() throws Exception {
        SmellReport report = new MissingErrorHandlingDetector(TestCobol.cpg("PAYDEMO.cbl")).detect();
        List<String> details = report.getFindings().stream().map(SmellFinding::getExtraDetail).toList();
        // The extra-detail strings are compared in report order.
        assertEquals(List.of("missingInvalidKey=true;stmtType=WRITE;fileName=FILE",
                "missingFileStatus=true;stmtType=READ;fileName=FILE",
                "missingFileStatus=true;stmtType=WRITE;fileName=FILE"), details);
        // The WRITE without INVALID KEY is the first finding and rates CRITICAL.
        assertEquals(Severity.CRITICAL, report.getFindings().get(0).getSeverity());
        // The DELETE has its INVALID KEY.
        assertEquals(0, new MissingErrorHandlingDetector(TestCobol.cpg("GOTODEMO.cbl")).detect().totalFindings());
    }

    @Test
    void s5RatesAReadWithoutAtEndHighAndADeleteWithoutInvalidKeyCritical() throws Exception {
        // IN-FILE is never declared; the detector only looks at the READ and DELETE statements
        // themselves.
        CodePropertyGraph cpg = TestCobol.cpg(tmp, "NOERR", "", """
                       MAIN-PARA.
                           READ IN-FILE.
                           DELETE IN-FILE RECORD.
                """);
        List<Severity> found = new MissingErrorHandlingDetector(cpg).detect().getFindings().stream()
                .map(SmellFinding::getSeverity).toList();
        // Unlike the map comparisons above, this list also checks the order of the three findings.
        assertEquals(List.of(Severity.CRITICAL, Severity.HIGH, Severity.MEDIUM), found);
    }

    // ── S7 PERFORM THRU ──────────────────────────────────────────────────

    @Test
    void s7ReportsPerformThruRanges() throws Exception {
        SmellReport report = new PerformThruDetector(TestCobol.cpg("PAYDEMO.cbl")).detect();
        assertEquals(Map.of("PERFORM 3000-CALC THRU 3999-EXIT", Severity.HIGH), severities(report));
    }

    @Test
    void s7RatesSpanSectionsAndNamesAndSkipsUnresolvedRanges() {
        CodePropertyGraph cpg = new CodePropertyGraph();
        CpgNode main = para(cpg, "P", "MAIN", 1, 5);
        String[][] ranges = {{"100-A", "100-B"}, {"200-A", "200-B"}, {"300-A", "300-B"}, {"400-A", "NOWHERE"}};
        // The line of each THRU-end paragraph; 0 adds no such paragraph, which leaves the fourth
        // range unresolved.
        int[] thruLines = {60, 700, 20, 0};
        for (int i = 0; i < ranges.length; i++) {
            CpgNode from = para(cpg, "P", ranges[i][0], 10 + i, 10 + i);
            if (thruLines[i] > 0) {
                // Only the end of the third range gets section S-2; the others get a null section.
                para(cpg, "P", ranges[i][1], thruLines[i], thruLines[i]).setProperty("section", i == 2 ? "S-2" : null);
            }
            CpgNode perform = stmt(cpg, main, NodeType.STMT_PERFORM, 2 + i);
            perform.setProperty("performTarget", from.getName());
            perform.setProperty("performThruTarget", ranges[i][1]);
        }
        // 300-A lies in S-1 and 300-B in S-2, so the third range crosses a section boundary
        // despite its short span.
        cpg.getParagraphsByName("300-A").get(0).setProperty("section", "S-1");
        SmellReport report = new PerformThruDetector(cpg).detect();
        assertEquals(Map.of("PERFORM 100-A THRU 100-B", Severity.LOW, "PERFORM 200-A THRU 200-B", Severity.CRITICAL,
                "PERFORM 300-A THRU 300-B", Severity.HIGH), severities(report));
        // The unresolved range is not reported but still counts as analysed.
        assertTrue(report.toSummaryBlock().contains("Constructs analysed : 4"));
    }

    // ── S8 GO TO per paragraph ───────────────────────────────────────────

    @Test
    void s8ListsTheGoTosOfEachParagraph() throws Exception {
        SmellReport report = new S8_ParagraphGotoDetector(TestCobol.cpg("GOTODEMO.cbl")).detect();
        assertEquals(Map.of("100-START", Severity.MEDIUM, "200-ADD", Severity.MEDIUM), severities(report));
        // Jump targets appear in statement order, joined by a bar.
        assertEquals(List.of("gotoCount=2;jumpTargets=200-ADD|900-DONE", "gotoCount=2;jumpTargets=900-DONE|200-ADD"),
                report.getFindings().stream().map(SmellFinding::getExtraDetail).toList());
    }

    @Test
    void s8RatesByTheNumberOfGoTos() {
        CodePropertyGraph cpg = new CodePropertyGraph();
        for (int count : new int[] {1, 3, 5}) {
            CpgNode para = para(cpg, "P", "G" + count, count * 10, count * 10 + count);
            for (int i = 1; i <= count; i++) {
                // The target does not affect the rating, so every GO TO jumps to G1.
                stmt(cpg, para, NodeType.STMT_GOTO, para.getLine() + i).setProperty("gotoTarget", "G1");
            }
        }
        // One GO TO rates LOW, three HIGH and five CRITICAL.
        assertEquals(Map.of("G1", Severity.LOW, "G3", Severity.HIGH, "G5", Severity.CRITICAL),
                severities(new S8_ParagraphGotoDetector(cpg).detect()));
    }
}
