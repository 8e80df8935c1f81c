/*
 * Holds the findings and the count of I/O statements the detector examined, and turns them into
 * summary lines and CSV rows. Each finding's facts are read back from its extraDetail string, a
 * semicolon-separated list of key=value pairs such as
 * "missingAtEnd=true;stmtType=READ;fileName=CUST-FILE". The violation flag in that string drives
 * both the per-type tallies and the violationType column, while stmtType and fileName fill their
 * own columns.
 */
package garvono.smells;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Smell report for Missing Error Handling (S5 - Missing Exception).
 *
 * <p>Extends {@link SmellReport} with metrics specific to file I/O error handling detection.
 * Reports on READ/WRITE/REWRITE/DELETE statements missing AT END, INVALID KEY or FILE STATUS handling.
 */
public class MissingErrorHandlingReport extends SmellReport {

    private static final String SMELL_ID   = "S5";
    private static final String SMELL_NAME = "Missing Error Handling";

    /**
     * Counts statements, not findings, so it need not equal the number of findings: one READ or
     * WRITE can yield two findings, and a statement with full handling yields none.
     */
    private final int totalIOStatements;

    /**
     * Constructs the report from the detection results.
     *
     * @param findings          all findings produced by {@link MissingErrorHandlingDetector}
     * @param totalIOStatements total number of I/O statements analyzed
     */
    public MissingErrorHandlingReport(final List<SmellFinding> findings, final int totalIOStatements) {
        super(SMELL_ID, SMELL_NAME, findings);
        this.totalIOStatements = totalIOStatements;
    }

    /**
     * Returns the total number of I/O statements that were analyzed.
     */
    @Override
    public int totalConstructsAnalyzed() {
        return totalIOStatements;
    }

    // ── SmellReport contract ──────────────────────────────────────────────────

    @Override
    protected List<String> smellSpecificSummaryLines() {
        final List<String> lines = new ArrayList<>();
        lines.add("Smell         : Missing Error Handling (S5)");
        lines.add("Scope         : FILE I/O statements (READ/WRITE/REWRITE/DELETE)");
        lines.add("Reference     : IBM Enterprise COBOL Coding Standards §5.3");
        lines.add(String.format("I/O stmts     : %d analysed", totalIOStatements));

        // Break down by violation type
        long missingAtEnd = getFindings().stream()
                .filter(f -> f.getExtraDetail() != null && f.getExtraDetail().contains("missingAtEnd=true"))
                .count();
        long missingInvalidKey = getFindings().stream()
                .filter(f -> f.getExtraDetail() != null && f.getExtraDetail().contains("missingInvalidKey=true"))
                .count();
        long missingFileStatus = getFindings().stream()
                .filter(f -> f.getExtraDetail() != null && f.getExtraDetail().contains("missingFileStatus=true"))
                .count();

        // A count of zero leaves its line out, so a report with no findings shows only the fixed
        // lines and the note.
        if (missingAtEnd > 0) {
            lines.add(String.format("  Missing AT END      : %d", missingAtEnd));
        }
        if (missingInvalidKey > 0) {
            lines.add(String.format("  Missing INVALID KEY : %d", missingInvalidKey));
        }
        if (missingFileStatus > 0) {
            lines.add(String.format("  Missing FILE STATUS : %d", missingFileStatus));
        }

        lines.add("Note: All file I/O operations must include explicit error handling per IBM standards.");
        return lines;
    }

    @Override
    public String metricsCsvHeader() {
        // Column order must match the format string in toMetricsCsvRows, or values land under the
        // wrong header.
        return "program,sourceFile,line,stmtType,fileName,violationType,severity";
    }

    @Override
    public List<String> toMetricsCsvRows() {
        return getFindings().stream()
                .map(f -> {
                    final String stmtType = extractDetailField(f.getExtraDetail(), "stmtType");
                    final String fileName = extractDetailField(f.getExtraDetail(), "fileName");
                    final String violationType = determineViolationType(f.getExtraDetail());

                    // Every text column goes through csvEscape so a comma in a program or file
                    // name cannot shift later columns; severity comes from an enum name and is
                    // written as is.
                    return String.format("%s,%s,%d,%s,%s,%s,%s",
                            csvEscape(f.getProgramName()),
                            csvEscape(f.getSourceFile()),
                            f.getLineStart(),
                            csvEscape(stmtType),
                            csvEscape(fileName),
                            csvEscape(violationType),
                            f.getSeverity().name());
                })
                .collect(Collectors.toList());
    }

    /**
     * Flags are tested in a fixed order and the first match wins; a detail holding none of them,
     * or a null detail, gives UNKNOWN.
     */
    private String determineViolationType(final String extraDetail) {
        if (extraDetail == null) {
            return "UNKNOWN";
        }
        if (extraDetail.contains("missingAtEnd=true")) {
            return "MISSING_AT_END";
        }
        if (extraDetail.contains("missingInvalidKey=true")) {
            return "MISSING_INVALID_KEY";
        }
        if (extraDetail.contains("missingFileStatus=true")) {
            return "MISSING_FILE_STATUS";
        }
        return "UNKNOWN";
    }

    /**
     * Example: for "missingFileStatus=true;stmtType=WRITE;fileName=OUT" and key "fileName", the
     * split on ';' gives three parts, and splitting the third on its first '=' gives "OUT". Parts
     * without '=' are skipped, the limit of 2 keeps any later '=' inside the value, and a key that
     * is not found gives an empty string.
     */
    private String extractDetailField(final String extraDetail, final String key) {
        if (extraDetail == null) {
            return "";
        }
        final String[] parts = extraDetail.split(";");
        for (final String part : parts) {
            final String[] kv = part.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(key)) {
                return kv[1].trim();
            }
        }
        return "";
    }

    /**
     * Escapes CSV values (wraps in quotes if needed).
     */
    private String csvEscape(final String val) {
        if (val == null) {
            return "";
        }
        // Embedded quotes are doubled inside the wrapping quotes, so a"b becomes "a""b".
        if (val.contains(",") || val.contains("\"") || val.contains("\n")) {
            return "\"" + val.replace("\"", "\"\"") + "\"";
        }
        return val;
    }
}
