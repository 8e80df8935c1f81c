/*
 * Runs the analysis pipeline on one COBOL file named on the command line. It checks the arguments
 * and the file, reads the program name from the source, and builds a code property graph with
 * GarvonoEngine in free format, exporting it under output. It then gives that graph to
 * SmellDetectionOrchestrator, registers the file under the extracted name, and prints the report.
 * The copybook folder goes both to the engine and into a system property, which is set before any
 * analysis starts.
 */
package garvono;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import garvono.cpg.CodePropertyGraph;
import garvono.smells.CobSmellReport;
import garvono.smells.SmellDetectionOrchestrator;

public class TestRunner {

    // Helper method to extract PROGRAM-ID from file
    private static String extractProgramId(Path sourceFile) throws Exception {
        String content = Files.readString(sourceFile);
        // Matches the first PROGRAM-ID in any letter case, followed by a name made of letters,
        // digits and hyphens. For "program-id. calc-1." group 1 is "calc-1", which is returned as
        // CALC-1.
        Pattern pattern = Pattern.compile("PROGRAM-ID\\.\\s*([A-Z0-9\\-]+)", Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(content);

        if (matcher.find()) {
            return matcher.group(1).toUpperCase();
        }
        // Fallback if PROGRAM-ID not found
        String fileName = sourceFile.getFileName().toString();
        // With no match, the name comes from the file name with .cbl or .cob removed, so calc.cbl
        // gives CALC.
        return fileName.replace(".cbl", "").replace(".cob", "").toUpperCase();
    }

    public static void main(String[] args) throws Exception {

        System.out.println("===== Garvono Analysis Pipeline =====");

        // Use command line arguments with default fallback
        if (args.length < 1) {
            System.err.println("ERROR: No file specified. Usage: java -jar cobsmell.jar <cobol-file> [copybook-path]");
            // System.exit ends the JVM here, so args[0] below is read only when at least one
            // argument was given.
            System.exit(1);
        }

        Path sourceFile = Path.of(args[0]);
        // Without a second argument, a folder named copybooks under the working directory is used.
        Path copybookDir = args.length > 1 ? Path.of(args[1]) : Path.of("copybooks");
        System.setProperty("copybook.path", copybookDir.toString());   // read by S9

        System.out.println("Source file: " + sourceFile);
        System.out.println("Copybook path: " + copybookDir.toAbsolutePath());

        if (!Files.exists(sourceFile)) {
            System.err.println("ERROR: File not found - " + sourceFile.toAbsolutePath());
            System.exit(1);
        }

        // Extract PROGRAM-ID dynamically
        String programName = extractProgramId(sourceFile);
        System.out.println("Extracted PROGRAM-ID: " + programName);

        // ---------------- Garvono ----------------
        GarvonoEngine engine = new GarvonoEngine()
                .addSourceFile(sourceFile)
                .addCopyPath(copybookDir)
                .setFixedFormat(false)
                .setOutputDir(Path.of("output"));

        CodePropertyGraph cpg = engine.buildCpg();

        System.out.println("CPG Built Successfully");
        System.out.println("Nodes: " + cpg.nodeCount());
        System.out.println("Edges: " + cpg.edgeCount());

        // ---------------- CobSmell ----------------
        System.out.println("\n===== Running COBSmell Detection =====");

        SmellDetectionOrchestrator orchestrator =
                new SmellDetectionOrchestrator(cpg)
                        .setOutputDir(Path.of("output"));

        // Use the extracted program name
        orchestrator.registerSourceFile(programName, sourceFile);

        CobSmellReport report = orchestrator.runAll();

        System.out.println("\n===== Detailed Report =====");
        System.out.println(report);

        System.out.println("\n===== Debug Info =====");
        System.out.println("Programs analyzed: " + report.getAnalyzedPrograms());
        System.out.println("Total findings   : " + report.totalFindings());
    }
}
