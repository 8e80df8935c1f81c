/*
 * Exercises GodProgramDetector (S10) against a Python stub of the LLM service, started once for
 * the whole class on a port the OS chooses. The stub's first output line holds its URL, which
 * becomes llm.url until the class finishes. One test flags a program with many differently named
 * paragraphs; the other builds graphs by hand to check the thresholds on paragraph count.
 */
package garvono.smells;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import garvono.TestCobol;
import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgNode;

/** S10 through SemanticAnalyzer over HTTP to the LLM stand-in of stubs/. */
class GodProgramDetectorTest {

    /**
     * Shared by every test in the class; it is destroyed in stopStandIn.
     */
    private static Process standIn;

    @TempDir Path tmp;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 leaves the choice of port to the stub; redirectErrorStream merges stderr into
        // stdout, so the first line is read from the combined stream.
        standIn = new ProcessBuilder("python3", "stubs/llm_stub.py", "--port", "0").redirectErrorStream(true).start();
        // Blocks until the stub prints its first line; if the process ends without output,
        // readLine returns null and the substring call below throws.
        String banner = new BufferedReader(new InputStreamReader(standIn.getInputStream())).readLine();
        System.setProperty("llm.url", banner.substring(banner.indexOf("http://")));
    }

    @AfterAll
    static void stopStandIn() {
        standIn.destroy();
        System.clearProperty("llm.url");
    }

    @Test
    void flagsAProgramOfManyUnrelatedResponsibilities() throws Exception {
        // MAIN-CONTROL plus the six paragraphs appended below make seven paragraphs, each named
        // after a different kind of work.
        StringBuilder procedure = new StringBuilder("       MAIN-CONTROL.\n           STOP RUN.\n");
        for (String name : new String[] {"READ-CUSTOMER-FILE", "VALIDATE-INPUT", "CALCULATE-INTEREST",
                "PRINT-REPORT", "SEND-EMAIL-NOTICE", "UPDATE-DATABASE-ROW"}) {
            procedure.append("       ").append(name).append(".\n           DISPLAY 'X'.\n");
        }
        CodePropertyGraph cpg = TestCobol.cpg(tmp, "BANKMIX", "", procedure.toString());

        // The paragraph bodies hold only STOP RUN or DISPLAY, so any grouping into
        // responsibilities must come from the paragraph names.
        SmellReport report = new GodProgramDetector(cpg).detect();
        assertEquals(1, report.totalFindings());
        SmellFinding finding = report.getFindings().get(0);
        assertEquals(Severity.CRITICAL, finding.getSeverity());   // cohesion 1/7 is under 0.2
        assertTrue(finding.getDescription().contains("7 distinct responsibilities"), finding.getDescription());
        assertTrue(finding.getExtraDetail().contains(
                "responsibilities=control,file I/O,validation,calculation,reporting,notification,database"),
                finding.getExtraDetail());
    }

    @Test
    void staticThresholdsFlagLargeProgramsTheAnalysisFindsCohesive() {
        CodePropertyGraph cpg = new CodePropertyGraph();
        // Three programs of 3, 51 and 101 paragraphs, each named CALC followed by its paragraph
        // count.
        for (int[] program : new int[][] {{3}, {51}, {101}}) {
            for (int i = 1; i <= program[0]; i++) {
                cpg.addNode(CpgNode.ofParagraph("CALC" + program[0], "CALC-STEP-" + i, i));
            }
        }
        Map<String, Severity> found = new LinkedHashMap<>();
        new GodProgramDetector(cpg).detect().getFindings().forEach(f -> found.put(f.getProgramName(), f.getSeverity()));
        // The 3-paragraph program is not reported, 51 paragraphs rate HIGH and 101 rate CRITICAL;
        // Map equality does not depend on order.
        assertEquals(Map.of("CALC101", Severity.CRITICAL, "CALC51", Severity.HIGH), found);
    }
}
