package garvono.smells;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

import garvono.cpg.CodePropertyGraph;

/**
 * COBSmell — SmellDetectionOrchestrator
 *
 * <p>Spustí všechny smell detektory nad danou {@link CodePropertyGraph}
 * a skládá výsledky do jednoho {@link CobSmellReport}.
 *
 * <h2>Použití</h2>
 * <pre>
 *   CobSmellReport report = new SmellDetectionOrchestrator(cpg)
 *       .setOutputDir(Path.of("smell-reports"))
 *       .runAll();
 * </pre>
 */
public final class SmellDetectionOrchestrator {

    private final CodePropertyGraph cpg;
    /**
     * Null means the report is only printed, not exported.
     */
    private Path outputDir = null;

    // Map to store source files for each program
    private final Map<String, Path> programToSourceFile = new HashMap<>();

    public SmellDetectionOrchestrator(CodePropertyGraph cpg) {
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    public SmellDetectionOrchestrator setOutputDir(Path dir) {
        this.outputDir = dir;
        return this;
    }

    // Method to register source files for programs
    public void registerSourceFile(String programName, Path sourceFile) {
        // Must be called before runAll, since S6 and S9 look up the file by the exact name
        // returned by getProgramNames. Registering a name again replaces the earlier path.
        programToSourceFile.put(programName, sourceFile);
    }

    /**
     * Every detector analyses the argument, which shadows the constructor's graph; only the no-arg
     * overload passes the stored one. Detectors run in the fixed order below, and a failing one is
     * logged and left out while the rest still run.
     */
    public CobSmellReport runAll(CodePropertyGraph cpg) {
        long start = System.currentTimeMillis();

        CobSmellReport.Builder builder = new CobSmellReport.Builder()
                .analyzedPrograms(cpg.getProgramNames())
                .timestamp(Instant.now().toString());

        // ── S1 GOTO Spaghetti ───────────────────────────────────────────────
        runDetector("S1-GOTO-Spaghetti", builder,
                () -> new S1_GotoSpaghettiDetector(cpg).detect());

        // ── S2 Dead Paragraph ───────────────────────────────────────────────
        runDetector("S2-Dead-Paragraph", builder,
                () -> new S2_DeadParagraphDetector(cpg).detect());

        // ── S3 Long Paragraph ───────────────────────────────────────────────
        runDetector("S3-Long-Paragraph", builder,
                () -> new LongParagraphDetector(cpg).detect());

        // ── S4 Redundant MOVE Chain ─────────────────────────────────────────
        runDetector("S4-Move-Chain", builder,
                () -> new S4_RedundantMoveChainDetector(cpg).detect());

        // ── S5 Missing Error Handling ───────────────────────────────────────
        runDetector("S5-Missing-Error-Handling", builder,
                () -> new MissingErrorHandlingDetector(cpg).detect());

        // ── S6 Hard-Coded Literals ──────────────────────────────────────────
        // S6 works on the raw source code of each program
        for (String program : cpg.getProgramNames()) {
            // Adds one report per program under the same detector label.
            runDetector("S6-Hard-Coded-Literals", builder,
                    () -> {
                        Path sourceFile = programToSourceFile.get(program);
                        if (sourceFile != null && Files.exists(sourceFile)) {
                            String sourceContent = Files.readString(sourceFile);
                            return new S6_HardcodedLiteralsDetector().detect(sourceContent, program);
                        }
                        System.out.println("  [S6] Warning: Could not find source file for program " + program);
                        return new S6_HardcodedLiteralsDetector.S6Report(
                                new ArrayList<>(), new ArrayList<>(), 0);
                    });
        }

        // ── S7 PERFORM THRU Misuse ───────────────────────────────────────────
        runDetector("S7-Perform-Thru-Misuse", builder,
                () -> new PerformThruDetector(cpg).detect());

        // ── S8 GOTO Counter per Paragraph ─────────────────────────────────
        runDetector("S8-Paragraph-Level-GOTO-Count", builder,
                () -> new S8_ParagraphGotoDetector(cpg).detect());

        // ── S9 Unused Copy Member ────────────────────────────────────────
        for (String program : cpg.getProgramNames()) {
            runDetector("S9-Unused-COPY-Member", builder,
                    () -> {
                        Path sourceFile = programToSourceFile.get(program);
                        if (sourceFile != null && Files.exists(sourceFile)) {
                            // A read failure here propagates out of the supplier; runDetector logs
                            // it and no S9 report is added for this program.
                            String sourceContent = Files.readString(sourceFile);
                            // Copybook directory from the copybook.path system property
                            Path copybookDir = Path.of(System.getProperty("copybook.path", "copybooks"));
                            return new S8_UnusedCopyMemberDetector(cpg, copybookDir)
                                    .detect(sourceContent, sourceFile.toString(), program);
                        }
                        System.out.println("  [S8-COPY] Warning: Could not find source file for program " + program);
                        // With no source file the program still contributes an empty report with
                        // zero COPY statements.
                        return new S8_UnusedCopyMemberDetector.S8CopyReport(
                                new ArrayList<>(), new ArrayList<>(), 0);
                    });
        }

        // ── S10 God Program ─────────────────────────────────────────
        runDetector("S10-God-Program", builder,
                () -> new GodProgramDetector(cpg).detect());

        // ── S-11 Implicit Type Coercion (Direct Access) ───────────────────
        for (String program : cpg.getProgramNames()) {
            runDetector("S-11-Implicit-Type-Coercion", builder,
                    () -> {
                        // Registered source file first
                        Path sourceFile = programToSourceFile.get(program);

                        // Only this detector falls back to the input directory; S6 and S9 report
                        // nothing for an unregistered program.
                        if (sourceFile == null) {
                            // Fallback: Look in input directory
                            sourceFile = findSourceFileForProgram(program);
                        }

                        if (sourceFile != null && Files.exists(sourceFile)) {
                            System.out.println("  [S-ITC] Analyzing file: " + sourceFile.getFileName());
                            return new ImplicitTypeCoercionDirectDetector().detect(sourceFile, program);
                        }

                        System.out.println("  [S-ITC] Warning: Could not find source file for program " + program);
                        return new ImplicitTypeCoercionReport(program, new ArrayList<>(), 0);
                    });
        }

        // Covers all detectors but not the console summary or the export below.
        long elapsed = System.currentTimeMillis() - start;
        CobSmellReport report = builder.detectionTimeMs(elapsed).build();

        // Výstup do konzole
        System.out.println(report.toConsoleSummary());

        // Export do souborů
        if (outputDir != null) {
            // An export failure is only logged; the report is still returned.
            try {
                new CobSmellReportExporter(report).exportAll(outputDir);
            } catch (IOException e) {
                System.err.println("COBSmell export failed: " + e.getMessage());
            }
        }

        return report;
    }

    public CobSmellReport runAll() {
        return runAll(this.cpg);
    }

    /**
     * The file named after the program, PROGRAM.cbl or PROGRAM.cob in any case.
     */
    private Path findSourceFileForProgram(String programName) {
        // Look in input directory for the program's own COBOL file
        Path inputDir = Path.of("input");

        try {
            if (!Files.exists(inputDir)) {
                return null;
            }

            try (Stream<Path> files = Files.list(inputDir)) {
                return files
                        .filter(p -> {
                            String fileName = p.getFileName().toString().toLowerCase();
                            String baseName = programName.toLowerCase();
                            return fileName.equals(baseName + ".cbl") || fileName.equals(baseName + ".cob");
                        })
                        .findFirst()
                        .orElse(null);
            }
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ── Private helpers
    @FunctionalInterface
    private interface DetectorSupplier {
        SmellReport detect() throws Exception;
    }

    /**
     * Catches Exception only, so an Error still ends runAll. The label appears only in the log
     * lines; the added report carries its own name.
     */
    private void runDetector(String label, CobSmellReport.Builder builder,
                             DetectorSupplier supplier) {
        try {
            SmellReport result = supplier.detect();
            builder.addReport(result);
            System.out.printf("  [%s] %s — %d finding(s)%n",
                    label, result.getSmellName(), result.totalFindings());
        } catch (Exception e) {
            System.err.printf("  [%s] detector FAILED: %s%n", label, e.getMessage());
            e.printStackTrace();
        }
    }
}
