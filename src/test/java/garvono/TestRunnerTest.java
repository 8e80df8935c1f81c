/*
 * Drives the command-line entry point the way a user does. The first test calls TestRunner.main in
 * this JVM and reads what it writes under ./output relative to the working directory. The error
 * cases run in a child JVM, so their exit status can be read with waitFor.
 */
package garvono;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The CLI as a user runs it: analysis of a file, the copybook argument, and the error exits. */
class TestRunnerTest {

    /**
     * Relative to the working directory, the same place main writes to.
     */
    private static final Path OUTPUT = Path.of("output");

    @AfterEach
    void clearCopybookPath() {
        // The copybook argument reaches S9 through this property; clearing it keeps one test's
        // value from reaching the next.
        System.clearProperty("copybook.path");
    }

    @Test
    void analysesAFileAndHandsTheCopybookPathToS9() throws Exception {
        TestRunner.main(new String[] {
                TestCobol.DIR.resolve("PAYDEMO.cbl").toString(), TestCobol.DIR.resolve("copybooks").toString()});
        String report = Files.readString(OUTPUT.resolve("cobsmell-report.txt"));
        assertTrue(Files.exists(OUTPUT.resolve("cpg.json")));
        assertTrue(Files.exists(OUTPUT.resolve("cpg.graphml")));
        // Matches the exact report layout, including the em dash and the line break before the
        // entity line.
        assertTrue(report.contains("[LOW] S9 — Unused COPY Member\n  Entity   : CUSTREC"), report);

        // Run again without the copybook argument, the new report must no longer contain the S9
        // finding.
        TestRunner.main(new String[] {TestCobol.DIR.resolve("PAYDEMO.cbl").toString()});
        assertFalse(Files.readString(OUTPUT.resolve("cobsmell-report.txt")).contains("S9 — Unused"));
    }

    @Test
    void exitsWithStatusOneWithoutAFileOrWithAMissingOne() throws Exception {
        Process noArgument = runner();
        assertEquals(1, noArgument.waitFor());
        assertTrue(new String(noArgument.getErrorStream().readAllBytes())
                .contains("Usage: java -jar cobsmell.jar <cobol-file> [copybook-path]"));

        assertEquals(1, runner("no/such/file.cbl").waitFor());
    }

    private static Process runner(String... args) throws Exception {
        // Uses the executable of the running JVM when it is known, and otherwise "java" from the
        // PATH, with this JVM's classpath.
        String java = ProcessHandle.current().info().command().orElse("java");
        var command = new ArrayList<>(List.of(
                java, "-cp", System.getProperty("java.class.path"), "garvono.TestRunner"));
        command.addAll(List.of(args));
        return new ProcessBuilder(command).start();
    }
}
