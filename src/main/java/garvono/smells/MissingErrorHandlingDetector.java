package garvono.smells;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgEdge.EdgeType;
import garvono.cpg.CpgNode;
import garvono.cpg.CpgNode.NodeType;

/**
 * Detects S5 – Missing Error Handling (Missing Exception / Error Handling Logic).
 *
 * <p>CPG-ONLY implementation. Analyzes file I/O statements from the CPG
 * and detects missing error handling on READ/WRITE/REWRITE/DELETE operations.
 *
 * <p>Reference: IBM Enterprise COBOL Coding Standards, Section 5.3.
 *
 * <p><b>Detection Logic:</b>
 * <ul>
 *   <li>READ: Must have AT END clause to handle end-of-file</li>
 *   <li>WRITE/REWRITE/DELETE: Must have INVALID KEY clause</li>
 *   <li>FILE STATUS checking after READ/WRITE operations</li>
 * </ul>
 *
 * <p>Severity:
 * <ul>
 *   <li>{@link Severity#HIGH}     READ without AT END (program may abend)</li>
 *   <li>{@link Severity#CRITICAL} WRITE/REWRITE/DELETE without INVALID KEY</li>
 *   <li>{@link Severity#MEDIUM}   Missing FILE STATUS check</li>
 * </ul>
 */
public class MissingErrorHandlingDetector {

    /**
     * Must match the SMELL_ID in MissingErrorHandlingReport, which passes its own copy to
     * SmellReport.
     */
    private static final String SMELL_ID   = "S5";
    private static final String SMELL_NAME = "Missing Error Handling";

    // ── Severity constants ────────────────────────────────────────────────────

    private static final Severity SEVERITY_READ_NO_AT_END    = Severity.HIGH;
    private static final Severity SEVERITY_WRITE_NO_INVALID_KEY = Severity.CRITICAL;
    private static final Severity SEVERITY_NO_FILE_STATUS    = Severity.MEDIUM;

    // ── Collaborators ─────────────────────────────────────────────────────────

    private final CodePropertyGraph cpg;

    // ── Constructor ───────────────────────────────────────────────────────────

    public MissingErrorHandlingDetector(final CodePropertyGraph cpg) {
        // Fails at construction rather than on the first detect() call.
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Runs detection against all file I/O statements in the CPG and returns a report.
     *
     * @return the {@link MissingErrorHandlingReport}; never {@code null}
     */
    public MissingErrorHandlingReport detect() {
        final List<SmellFinding> findings = new ArrayList<>();

        // Find all file I/O statement nodes
        final List<CpgNode> readStatements    = cpg.getNodesByType(NodeType.STMT_READ);
        final List<CpgNode> writeStatements   = cpg.getNodesByType(NodeType.STMT_WRITE);
        final List<CpgNode> rewriteStatements = cpg.getNodesByType(NodeType.STMT_REWRITE);
        final List<CpgNode> deleteStatements  = cpg.getNodesByType(NodeType.STMT_DELETE);

        // Counts statements, not findings. A READ or WRITE can add two findings, so 3 READs and 2
        // WRITEs give a total of 5 but up to 10 findings.
        final int totalIOStatements = readStatements.size() + writeStatements.size() +
                                       rewriteStatements.size() + deleteStatements.size();

        System.out.println("  [S5] Analyzing " + totalIOStatements + " I/O statements from CPG");
        System.out.println("    READ: " + readStatements.size());
        System.out.println("    WRITE: " + writeStatements.size());
        System.out.println("    REWRITE: " + rewriteStatements.size());
        System.out.println("    DELETE: " + deleteStatements.size());

        // Find all FILE STATUS variable names
        final Set<String> fileStatusVars = findFileStatusVariables();
        // The set is built once and shared by every READ and WRITE check below.
        System.out.println("  [S5] Found FILE STATUS variables: " + fileStatusVars);

        // ── Detect READ statements without AT END ─────────────────────────────

        for (final CpgNode readStmt : readStatements) {
            // Each READ can yield both an AT END finding and a FILE STATUS finding.
            findings.addAll(analyzeReadStatement(readStmt, fileStatusVars));
        }

        // ── Detect WRITE/REWRITE/DELETE statements without INVALID KEY ────────

        for (final CpgNode writeStmt : writeStatements) {
            findings.addAll(analyzeWriteStatement(writeStmt, fileStatusVars));
        }

        for (final CpgNode rewriteStmt : rewriteStatements) {
            // REWRITE and DELETE are checked for INVALID KEY only; the FILE STATUS check runs for
            // READ and WRITE alone.
            findings.addAll(analyzeRewriteStatement(rewriteStmt));
        }

        for (final CpgNode deleteStmt : deleteStatements) {
            findings.addAll(analyzeDeleteStatement(deleteStmt));
        }

        // Sort by severity ordinal
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));

        // Findings are now ordered by the declaration order of the Severity constants. List.sort
        // is stable, so equal severities keep the READ, WRITE, REWRITE, DELETE loop order.
        System.out.println("  [S5] Found " + findings.size() + " error handling violations");

        return new MissingErrorHandlingReport(findings, totalIOStatements);
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Finds all FILE STATUS variable names from DATA_ITEM nodes.
     * FILE STATUS variables are taken to be names ending with "-STATUS", "-FS" or "STATUS".
     */
    private Set<String> findFileStatusVariables() {
        // Entries are stored upper-cased; the condition test in checkFileStatusUsage upper-cases
        // the condition to match.
        final Set<String> fileStatusVars = new HashSet<>();

        for (final CpgNode dataItem : cpg.getNodesByType(NodeType.DATA_ITEM)) {
            final String name = dataItem.getName().toUpperCase();
            // Any name ending in STATUS passes, which already covers the -STATUS and FILE-STATUS
            // tests, so "-FS" is the only extra suffix. "WS-CUST-FS" and "ACCTSTATUS" are both
            // taken; "WS-STAT" is not.
            if (name.endsWith("-STATUS") || name.endsWith("-FS") ||
                name.endsWith("STATUS") || name.endsWith("FILE-STATUS")) {
                fileStatusVars.add(name);
            }
        }

        return fileStatusVars;
    }

    /**
     * Analyzes a READ statement for missing AT END or FILE STATUS handling.
     *
     * <p>Uses heuristics:
     * <ul>
     *   <li>Check if the READ has an AT END property in CPG (set during parsing)</li>
     *   <li>Check if there are DFG flows between the READ and FILE STATUS variables</li>
     *   <li>Check if there's a CFG IF node following the READ with condition checking a status variable</li>
     * </ul>
     */
    private List<SmellFinding> analyzeReadStatement(final CpgNode readStmt,
                                                     final Set<String> fileStatusVars) {
        final List<SmellFinding> findings = new ArrayList<>();
        final String programName = readStmt.getProgramName();
        String fileName = readStmt.getProperty("fileName");

        // A missing fileName becomes the placeholder "FILE", so the entity reads "READ FILE" and
        // the CSV fileName column shows FILE.
        if (fileName == null) {
            fileName = "FILE";
        }

        // Check if READ statement has AT END clause property
        final String hasAtEnd = readStmt.getProperty("hasAtEnd");
        // Only the exact string "true" counts. A missing property, or any other value such as
        // "TRUE", is treated as no clause and raises a finding.
        final boolean hasAtEndClause = "true".equals(hasAtEnd);

        if (!hasAtEndClause) {
            findings.add(createFinding(
                    programName,
                    readStmt,
                    "READ",
                    fileName,
                    "Missing AT END clause",
                    "READ statement without AT END clause can cause infinite loops or abends when end-of-file is reached",
                    SEVERITY_READ_NO_AT_END,
                    "missingAtEnd=true"
            ));
        }

        // Check for FILE STATUS usage
        final boolean hasFileStatus = checkFileStatusUsage(readStmt, fileStatusVars);
        // This check is independent of the AT END result, so one READ may be reported twice at the
        // same line.
        if (!hasFileStatus) {
            findings.add(createFinding(
                    programName,
                    readStmt,
                    "READ",
                    fileName,
                    "Missing FILE STATUS check",
                    "READ statement without FILE STATUS checking cannot detect I/O errors",
                    SEVERITY_NO_FILE_STATUS,
                    "missingFileStatus=true"
            ));
        }

        return findings;
    }

    /**
     * Analyzes a WRITE statement for missing INVALID KEY or FILE STATUS handling.
     */
    private List<SmellFinding> analyzeWriteStatement(final CpgNode writeStmt,
                                                      final Set<String> fileStatusVars) {
        final List<SmellFinding> findings = new ArrayList<>();
        final String programName = writeStmt.getProgramName();
        String fileName = writeStmt.getProperty("fileName");

        if (fileName == null) {
            fileName = "FILE";
        }

        // Check if WRITE statement has INVALID KEY clause property
        final String hasInvalidKey = writeStmt.getProperty("hasInvalidKey");
        // Same exact-"true" rule as hasAtEnd on READ.
        final boolean hasInvalidKeyClause = "true".equals(hasInvalidKey);

        if (!hasInvalidKeyClause) {
            findings.add(createFinding(
                    programName,
                    writeStmt,
                    "WRITE",
                    fileName,
                    "Missing INVALID KEY clause",
                    "WRITE statement without INVALID KEY clause cannot handle duplicate keys or file errors",
                    SEVERITY_WRITE_NO_INVALID_KEY,
                    "missingInvalidKey=true"
            ));
        }

        // Check for FILE STATUS usage
        final boolean hasFileStatus = checkFileStatusUsage(writeStmt, fileStatusVars);
        if (!hasFileStatus) {
            findings.add(createFinding(
                    programName,
                    writeStmt,
                    "WRITE",
                    fileName,
                    "Missing FILE STATUS check",
                    "WRITE statement without FILE STATUS checking cannot detect I/O errors",
                    SEVERITY_NO_FILE_STATUS,
                    "missingFileStatus=true"
            ));
        }

        return findings;
    }

    /**
     * Analyzes a REWRITE statement for missing INVALID KEY handling.
     */
    private List<SmellFinding> analyzeRewriteStatement(final CpgNode rewriteStmt) {
        final List<SmellFinding> findings = new ArrayList<>();
        final String programName = rewriteStmt.getProgramName();
        String fileName = rewriteStmt.getProperty("fileName");

        if (fileName == null) {
            fileName = "FILE";
        }

        final String hasInvalidKey = rewriteStmt.getProperty("hasInvalidKey");
        final boolean hasInvalidKeyClause = "true".equals(hasInvalidKey);

        if (!hasInvalidKeyClause) {
            findings.add(createFinding(
                    programName,
                    rewriteStmt,
                    "REWRITE",
                    fileName,
                    "Missing INVALID KEY clause",
                    "REWRITE statement without INVALID KEY clause cannot handle record-not-found conditions",
                    SEVERITY_WRITE_NO_INVALID_KEY,
                    "missingInvalidKey=true"
            ));
        }

        return findings;
    }

    /**
     * Analyzes a DELETE statement for missing INVALID KEY handling.
     */
    private List<SmellFinding> analyzeDeleteStatement(final CpgNode deleteStmt) {
        final List<SmellFinding> findings = new ArrayList<>();
        final String programName = deleteStmt.getProgramName();
        String fileName = deleteStmt.getProperty("fileName");

        if (fileName == null) {
            fileName = "FILE";
        }

        final String hasInvalidKey = deleteStmt.getProperty("hasInvalidKey");
        final boolean hasInvalidKeyClause = "true".equals(hasInvalidKey);

        if (!hasInvalidKeyClause) {
            findings.add(createFinding(
                    programName,
                    deleteStmt,
                    "DELETE",
                    fileName,
                    "Missing INVALID KEY clause",
                    "DELETE statement without INVALID KEY clause cannot handle record-not-found conditions",
                    SEVERITY_WRITE_NO_INVALID_KEY,
                    "missingInvalidKey=true"
            ));
        }

        return findings;
    }

    /**
     * Checks if FILE STATUS is used, either through DFG edges between the I/O statement
     * and a FILE STATUS variable, or through an IF node checking a status variable.
     *
     * <p>Heuristic: Look for any DFG_MOVE edge linking the I/O statement to a FILE STATUS variable,
     * or any IF node directly following the I/O with a condition involving FILE STATUS.
     */
    private boolean checkFileStatusUsage(final CpgNode ioStmt, final Set<String> fileStatusVars) {
        // With no status variables found, every READ and WRITE gets a Missing FILE STATUS finding.
        if (fileStatusVars.isEmpty()) {
            return false; // No FILE STATUS variables declared
        }

        // Check DFG edges: does a FILE STATUS variable flow into this I/O statement?
        for (final CpgEdge edge : cpg.incomingEdgesOf(ioStmt)) {
            if (edge.getType() == EdgeType.DFG_MOVE) {
                final CpgNode source = edge.getSource();
                if (fileStatusVars.contains(source.getName())) {
                    return true;
                }
            }
        }

        // Check DFG edges: does this I/O statement flow into a FILE STATUS variable?
        for (final CpgEdge edge : cpg.outgoingEdgesOf(ioStmt)) {
            if (edge.getType() == EdgeType.DFG_MOVE) {
                final CpgNode target = edge.getTarget();
                if (fileStatusVars.contains(target.getName())) {
                    return true;
                }
            }
        }

        // Check CFG: is there an IF node checking FILE STATUS immediately after this I/O?
        for (final CpgEdge edge : cpg.outgoingEdgesOf(ioStmt)) {
            if (edge.getType() == EdgeType.CFG_IF_TRUE || edge.getType() == EdgeType.CFG_IF_FALSE) {
                final CpgNode target = edge.getTarget();
                if (target.getType() == NodeType.STMT_IF) {
                    // Check if the IF condition mentions FILE STATUS variables
                    final String condition = target.getProperty("condition");
                    if (condition != null) {
                        for (final String var : fileStatusVars) {
                            // Plain substring test, so variable "WS-FS" matches the condition
                            // "WS-FS = '00'" and also "WS-FS-OLD NOT = '00'".
                            if (condition.toUpperCase().contains(var)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Creates a SmellFinding for missing error handling.
     */
    private SmellFinding createFinding(final String programName,
                                      final CpgNode stmtNode,
                                      final String stmtType,
                                      final String fileName,
                                      final String title,
                                      final String description,
                                      final Severity severity,
                                      final String extraDetail) {
        // For example, stmtType "READ" and fileName "CUSTFILE" give the entity "READ CUSTFILE".
        final String entityName = String.format("%s %s", stmtType, fileName);
        // The advice is picked from the title text, so titles must keep the phrase AT END, INVALID
        // KEY or FILE STATUS.
        final String advice = getRefactoringAdvice(stmtType, title);

        // extraDetail becomes "marker;stmtType=X;fileName=Y", e.g.
        // "missingAtEnd=true;stmtType=READ;fileName=CUSTFILE". MissingErrorHandlingReport reads
        // these keys back by splitting on ';' and then on the first '=', so a file name containing
        // ';' is cut short in its CSV output.
        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(programName)
                .entityName(entityName)
                .sourceFile(stmtNode.getSourceFile())
                .lineStart(stmtNode.getLine())
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail + ";stmtType=" + stmtType + ";fileName=" + fileName)
                .build();
    }

    /**
     * Returns refactoring advice for the given statement and violation.
     */
    private String getRefactoringAdvice(final String stmtType, final String violationType) {
        // Tested in this order. Each title built in this class holds only one of the three
        // phrases, so the order does not change the result here.
        if (violationType.contains("AT END")) {
            return "Add 'AT END' clause to " + stmtType + " statement: " +
                   "READ file AT END SET WS-EOF TO TRUE NOT AT END ... END-READ";
        } else if (violationType.contains("INVALID KEY")) {
            // For DELETE this yields "... NOT INVALID KEY CONTINUE END-DELETE".
            return "Add 'INVALID KEY' clause to " + stmtType + " statement: " +
                   stmtType + " file INVALID KEY PERFORM 9000-ERROR-HANDLER " +
                   "NOT INVALID KEY CONTINUE END-" + stmtType;
        } else if (violationType.contains("FILE STATUS")) {
            return "Add FILE STATUS clause in FILE CONTROL and check after each I/O: " +
                   "IF WS-FILE-STATUS NOT = '00' PERFORM 9000-ERROR-HANDLER";
        }

        // Reached only for a title without any of the three phrases; every title passed in this
        // class contains one.
        return "Add proper error handling according to IBM COBOL coding standards section 5.3";
    }
}
