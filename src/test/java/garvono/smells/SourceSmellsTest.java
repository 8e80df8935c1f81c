/*
 * Tests the smell detectors that work from source text rather than the graph: S6 and S11 take only
 * the text or the file, while S9 also takes a graph and a copybook directory. The rows helper
 * reduces each finding to its severity, first line and entity name, so a single list comparison
 * checks both content and order. Inputs are PAYDEMO or small programs written inline or into the
 * temporary directory.
 */
package garvono.smells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garvono.TestCobol;
import garvono.cpg.CodePropertyGraph;

/** The detectors that read the raw source: S6, S9 and S11. */
class SourceSmellsTest {

    private static final Path PAYDEMO = TestCobol.DIR.resolve("PAYDEMO.cbl");

    @TempDir Path tmp;

    private static List<String> rows(SmellReport report) {
        return report.getFindings().stream()
                .map(f -> f.getSeverity() + " " + f.getLineStart() + " " + f.getEntityName()).toList();
    }

    // ── S6 hard-coded literals ───────────────────────────────────────────

    @Test
    void s6ReportsMagicLiteralsOfTheProcedureDivision() throws Exception {
        // Scans the PAYDEMO text directly; the program name is passed separately for the findings.
        SmellReport report = new S6_HardcodedLiteralsDetector().detect(Files.readString(PAYDEMO), "PAYDEMO");
        List<String> details = report.getFindings().stream().map(SmellFinding::getExtraDetail).toList();
        assertTrue(details.contains("literalValue=12500;literalType=NUMERIC;line=59;context=COMPUTE;length=5"));
        assertEquals(Severity.CRITICAL, report.getFindings().get(0).getSeverity());
        assertEquals("literalValue=EMPLOYEE FILE FAILED WITH STATUS ;literalType=STRING;line=63;context=DISPLAY;length=33",
                report.getFindings().get(0).getExtraDetail());
        assertTrue(details.stream().noneMatch(d -> d.contains("line=2") && d.contains("length=1;")),
                "VALUE clauses above the procedure division are not scanned");
    }

    @Test
    void s6ExcusesFigurativeLoopAndSmallArithmeticLiterals() {
        String source = """
                       PROCEDURE DIVISION.
                       MAIN-PARA.
                           MOVE 'SPACES' TO WS-A.
                           PERFORM VARYING WS-I FROM 1 BY 1 UNTIL WS-I > 0
                           ADD 7 TO WS-B.
                           DISPLAY 7.
                           DISPLAY 'SHORT'.
                           MOVE 'TEN CHARS!' TO WS-A.
                           MOVE 2500 TO WS-B.
                           PERFORM 1000-INIT.
                           DISPLAY 'CODE 42'.
                000120* RATE IS 7500
                """;
        SmellReport report = new S6_HardcodedLiteralsDetector().detect(source, "LIT");
        // Digits of a name, of a string and of a comment are no numeric literals.
        assertEquals(List.of("HIGH 8 Line 8", "MEDIUM 7 Line 7", "MEDIUM 9 Line 9", "MEDIUM 11 Line 11",
                "LOW 6 Line 6"), rows(report));
    }

    // ── S9 unused COPY member ────────────────────────────────────────────

    @Test
    void s9ReportsACopybookNoneOfWhoseFieldsIsUsed() throws Exception {
        CodePropertyGraph cpg = TestCobol.cpg("PAYDEMO.cbl");
        // The S8_UnusedCopyMemberDetector class implements S9; it gets the graph plus the
        // directory where copybooks are looked up.
        SmellReport report = new S8_UnusedCopyMemberDetector(cpg, TestCobol.DIR.resolve("copybooks"))
                .detect(Files.readString(PAYDEMO), PAYDEMO.toString(), "PAYDEMO");
        assertEquals(List.of("LOW 32 CUSTREC"), rows(report));
        assertTrue(report.getFindings().get(0).getExtraDetail().startsWith("memberName=CUSTREC;totalFields=2;usedFields=0"));
    }

    @Test
    void s9KeepsUsedAndMissingCopybooksAndRatesByFieldCount() throws Exception {
        // A copybook of 20 unused fields, enough to reach the HIGH band.
        StringBuilder big = new StringBuilder("       01  BIG-REC.\n");
        for (int i = 0; i < 20; i++) {
            big.append("           05 BIG-F").append(i).append("   PIC X.\n");
        }
        Files.writeString(tmp.resolve("BIGREC.cpy"), big);
        Files.writeString(tmp.resolve("USEDREC.cpy"), "       01  USED-REC.\n           05 USED-F   PIC X.\n");
        Files.writeString(tmp.resolve("READREC.cpy"), "       01  READ-REC.\n           05 READ-F   PIC X.\n");
        // NOSUCH has no file in tmp, so its fields cannot be counted and it is not reported.
        String source = """
                       COPY BIGREC.
                       COPY USEDREC.
                       COPY NOSUCH.
                       COPY READREC.
                       PROCEDURE DIVISION.
                           MOVE 'A' TO USED-F.
                           DISPLAY READ-F.
                """;
        // The graph is empty, so any field use must be found in the source text.
        SmellReport report = new S8_UnusedCopyMemberDetector(new CodePropertyGraph(), tmp)
                .detect(source, "X.cbl", "X");
        assertEquals(List.of("HIGH 1 BIGREC"), rows(report), "a field that is only read is used too");
        // All four COPY statements count as analysed, including the missing and the used ones.
        assertEquals(4, report.totalConstructsAnalyzed());
    }

    // ── S11 implicit type coercion ───────────────────────────────────────

    @Test
    void s11ReportsEachKindOfCoercionOfAMove() throws Exception {
        // This detector takes the file path rather than its text.
        SmellReport report = new ImplicitTypeCoercionDirectDetector().detect(PAYDEMO, "PAYDEMO");
        assertEquals(List.of("SIGNED_TO_UNSIGNED", "INTEGER_TRUNCATION", "DECIMAL_TRUNCATION", "ALPHA_TO_NUMERIC"),
                report.getFindings().stream()
                        .map(f -> f.getExtraDetail().split(";")[0].substring("coercionKind=".length())).toList());
        assertTrue(rows(report).stream().allMatch(r -> r.startsWith("HIGH")));
        // The signed-to-unsigned move from WS-TEMP to WS-TOTAL comes first.
        assertEquals("MOVE WS-TEMP TO WS-TOTAL", report.getFindings().get(0).getEntityName());
    }

    @Test
    void s11RatesLargeLossesCriticalAndEditedTargetsMedium() throws Exception {
        Path file = TestCobol.write(tmp, "COERCE", """
                       01  WS-BIG             PIC 9(7)V999.
                       01  WS-SMALL           PIC 9(4).
                       01  WS-EDIT            PIC ZZ,ZZZ.
                       01  AMOUNT             PIC 9(5).
                       01  WS-NINE            PIC X(9) VALUE SPACES.
                """, """
                       MAIN-PARA.
                           MOVE WS-BIG TO WS-SMALL.
                           MOVE WS-SMALL TO WS-EDIT.
                           MOVE 12 TO WS-SMALL.
                           MOVE AMOUNT TO WS-NINE.
                """);
        SmellReport report = new ImplicitTypeCoercionDirectDetector().detect(file, "COERCE");
        // Hyphenated and plain names are both declared; X(9) VALUE SPACES is alphanumeric.
        assertEquals(List.of("CRITICAL 12 MOVE WS-BIG TO WS-SMALL", "CRITICAL 12 MOVE WS-BIG TO WS-SMALL",
                "MEDIUM 13 MOVE WS-SMALL TO WS-EDIT", "MEDIUM 15 MOVE AMOUNT TO WS-NINE"), rows(report));
        // All four MOVE statements count as analysed, including the literal one.
        assertEquals(4, report.totalConstructsAnalyzed());
    }
}
