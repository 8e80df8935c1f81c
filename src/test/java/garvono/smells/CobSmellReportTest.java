/*
 * Runs SmellDetectionOrchestrator over a graph of two sample programs and checks the combined
 * CobSmellReport: which detectors report, the console summary, and the text, CSV and HTML files
 * written to the output directory. Before each test, llm.url is set to a port that was just
 * closed, so the LLM-backed detector fails instead of reaching a server. After each test, the
 * changed system properties are cleared and the default locale is restored. The second test writes
 * its programs into an input directory under the working directory and deletes them afterwards.
 */
package garvono.smells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garvono.GarvonoEngine;
import garvono.TestCobol;
import garvono.cpg.CodePropertyGraph;

/** The orchestrator's combined report, printed and exported. */
class CobSmellReportTest {

    @TempDir Path tmp;

    /**
     * Captured when the class loads, so clearSettings can restore whatever locale was in force
     * before a test switched it.
     */
    private static final Locale LOCALE = Locale.getDefault();

    @BeforeEach
    void noLlm() throws Exception {
        // Port 0 lets the OS pick a free port; once the socket closes, connections to that port
        // are refused.
        try (ServerSocket closed = new ServerSocket(0)) {   // no LLM listens there once it is closed
            System.setProperty("llm.url", "http://localhost:" + closed.getLocalPort() + "/v1/chat/completions");
        }
    }

    @AfterEach
    void clearSettings() {
        System.clearProperty("llm.url");
        System.clearProperty("copybook.path");
        Locale.setDefault(LOCALE);
    }

    @Test
    void runsEveryDetectorAndExportsTheCombinedReport() throws Exception {
        // The CSV column check below confirms that numbers formatted with a comma do not add
        // fields to a row.
        Locale.setDefault(Locale.GERMANY);   // a decimal comma
        // Points the copybook lookup at the sample copybooks, so COPY members in PAYDEMO resolve.
        System.setProperty("copybook.path", TestCobol.DIR.resolve("copybooks").toString());
        CodePropertyGraph cpg = new GarvonoEngine().addSourceFile(TestCobol.DIR.resolve("PAYDEMO.cbl"))
                .addSourceFile(TestCobol.DIR.resolve("GOTODEMO.cbl")).setFixedFormat(false).buildCpg();
        SmellDetectionOrchestrator orchestrator = new SmellDetectionOrchestrator(cpg).setOutputDir(tmp.resolve("out"));
        // Maps each program name to its source file, for the detectors that read raw source.
        orchestrator.registerSourceFile("PAYDEMO", TestCobol.DIR.resolve("PAYDEMO.cbl"));
        orchestrator.registerSourceFile("GOTODEMO", TestCobol.DIR.resolve("GOTODEMO.cbl"));

        CobSmellReport report = orchestrator.runAll();

        // S10 failed without its LLM and is left out; S6, S9 and S11 report once per program.
        assertEquals(List.of("S1", "S2", "S3", "S4", "S5", "S6", "S6", "S7", "S8", "S9", "S9", "S11", "S11"),
                report.getReports().stream().map(SmellReport::getSmellId).toList());
        // Kept for comparison with both the console summary and the HTML page.
        int total = report.totalFindings();

        String summary = report.toConsoleSummary();
        // Each of the 13 reports contributes exactly one line ending in finding(s).
        assertEquals(13, summary.lines().filter(l -> l.endsWith("finding(s)")).count());
        assertTrue(summary.contains("Total findings : " + total));

        Path out = tmp.resolve("out");
        // The text file must equal toString exactly, byte for byte.
        assertEquals(report.toString(), Files.readString(out.resolve("cobsmell-report.txt")));
        List<String> s6 = Files.readAllLines(out.resolve("cobsmell-S6-metrics.csv"));
        // Counting the lines equal to the first line shows the header is written once even though
        // two S6 reports share the file.
        assertEquals(1, s6.stream().filter(s6.get(0)::equals).count(), "one header for both programs");
        assertEquals(report.getReports().stream().filter(r -> r.getSmellId().equals("S6"))
                .mapToInt(r -> r.toMetricsCsvRows().size()).sum() + 1, s6.size());
        List<Path> csvFiles = Files.list(out).filter(p -> p.toString().endsWith("-metrics.csv")).toList();
        // One CSV per distinct smell id: S1 to S9 and S11 make ten, since S10 produced no report.
        assertEquals(10, csvFiles.size());
        for (Path csv : csvFiles) {
            List<String> lines = Files.readAllLines(csv);
            for (String row : lines) {
                // The regex splits only at commas followed by an even number of quotes up to the
                // end of the row, that is, commas outside quoted fields; for example, a,"b,c",d
                // gives three fields.
                assertEquals(lines.get(0).split(",").length, row.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)").length,
                        csv.getFileName() + ": " + row);
            }
        }

        String html = Files.readString(out.resolve("cobsmell-report.html"));
        // Each finding row starts with <tr><td>; the limit of -1 keeps trailing empty pieces, so
        // the number of pieces minus one equals the number of rows.
        assertEquals(total, html.split("<tr><td>", -1).length - 1);
        assertTrue(html.contains("Total findings: " + total));
        assertTrue(html.contains("<td style=\"color:#C0392B\">CRITICAL</td>"));
        // Apostrophes in finding text appear as the &#39; entity in the HTML.
        assertTrue(html.contains("&#39;EMPLOYEE FILE FAILED WITH STATUS &#39;"), "text is escaped");
    }

    @Test
    void s11ReadsAnUnregisteredProgramFromItsOwnFileInTheInputDirectory() throws Exception {
        // This is a relative path, so the directory is created under the working directory rather
        // than in tmp.
        Path input = Files.createDirectories(Path.of("input"));
        try {
            for (String id : List.of("ALPHA", "BETA")) {
                // Each program moves a signed PIC S9(4) item into an unsigned PIC 9(4) one, so S11
                // has exactly one move to report per program.
                TestCobol.write(input, id, "       01  WS-" + id + "   PIC S9(4).\n       01  WS-OUT   PIC 9(4).\n",
                        "       MAIN-PARA.\n           MOVE WS-" + id + " TO WS-OUT.\n");
            }
            CodePropertyGraph cpg = new GarvonoEngine().addSourceDirectory(input).setFixedFormat(false).buildCpg();
            // No registerSourceFile call is made here, so S11 must find each program's file by
            // itself.
            List<String> moves = new SmellDetectionOrchestrator(cpg).runAll().getReports().stream()
                    .filter(r -> r.getSmellId().equals("S11")).flatMap(r -> r.getFindings().stream())
                    .map(f -> f.getProgramName() + " " + f.getEntityName()).sorted().toList();
            assertEquals(List.of("ALPHA MOVE WS-ALPHA TO WS-OUT", "BETA MOVE WS-BETA TO WS-OUT"), moves);
        } finally {
            // The files are removed first, because Files.delete fails on a directory that is not
            // empty.
            Files.deleteIfExists(input.resolve("ALPHA.cbl"));
            Files.deleteIfExists(input.resolve("BETA.cbl"));
            Files.delete(input);
        }
    }
}
