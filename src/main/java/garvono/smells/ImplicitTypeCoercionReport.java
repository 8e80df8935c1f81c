/*
 * Holds the S11 findings for one program and renders them as summary lines and metrics CSV rows.
 * Each finding's details are recovered by parsing the key=value pairs that the detector stores,
 * joined by ';', in extraDetail. The constructor counts findings per coercion kind once, in order
 * of first appearance, for the summary breakdown.
 */
package garvono.smells;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ImplicitTypeCoercionReport extends SmellReport {

    private static final String SMELL_ID   = "S11";
    private static final String SMELL_NAME = "Implicit Type Coercion";

    /**
     * Every MOVE parsed, not only those that produced findings.
     */
    private final int totalMovesAnalyzed;
    /**
     * Computed once in the constructor from getFindings(), keyed by coercion kind name in
     * first-seen order, which follows the detector's severity sort.
     */
    private final Map<String, Long> kindCounts;

    /**
     * Package-private, so only code in garvono.smells can build a report.
     */
    ImplicitTypeCoercionReport(String programName, List<SmellFinding> findings,
                               int totalMovesAnalyzed) {
        super(SMELL_ID, SMELL_NAME, findings);
        this.totalMovesAnalyzed = totalMovesAnalyzed;
        this.kindCounts = getFindings().stream()
                .collect(Collectors.groupingBy(
                        f -> {
                            String kind = extractDetailField(f.getExtraDetail(), "coercionKind");
                            return kind != null ? kind : "UNKNOWN";
                        },
                        LinkedHashMap::new,
                        Collectors.counting()));
    }

    @Override public int totalConstructsAnalyzed() { return totalMovesAnalyzed; }

    @Override
    protected List<String> smellSpecificSummaryLines() {
        List<String> lines = new ArrayList<>();
        lines.add("Smell         : " + SMELL_NAME + " (S-ITC)");
        lines.add("Scope         : MOVE statements with incompatible PIC clauses");
        lines.add(String.format("MOVE stmts    : %d analysed", totalMovesAnalyzed));

        // The breakdown block is left out when there are no findings.
        if (!kindCounts.isEmpty()) {
            lines.add("Kind breakdown:");
            kindCounts.forEach((kind, count) -> {
                String display = friendlyKind(kind);
                // Pads the kind label to 25 columns so the counts line up.
                lines.add(String.format("  %-25s : %d", display, count));
            });
        }

        lines.add("Note: Silent data loss at MOVE sites is a leading cause of "
                + "production defects in COBOL financial applications.");
        return lines;
    }

    @Override public String metricsCsvHeader() {
        // Nine columns, in the same order as the format string in toMetricsCsvRows.
        return "program,entity,location,severity,coercionKind,srcPic,tgtPic,srcVar,tgtVar";
    }

    @Override
    public List<String> toMetricsCsvRows() {
        return getFindings().stream()
                .map(f -> {
                    String kind = extractDetailField(f.getExtraDetail(), "coercionKind");
                    String srcPic = extractDetailField(f.getExtraDetail(), "srcPic");
                    String tgtPic = extractDetailField(f.getExtraDetail(), "tgtPic");
                    String srcVar = extractDetailField(f.getExtraDetail(), "srcVar");
                    String tgtVar = extractDetailField(f.getExtraDetail(), "tgtVar");

                    // Severity is written as its enum name without escaping; a picture such as
                    // ZZ,ZZ9 contains a comma, so csvEscape wraps it in quotes.
                    return String.format("%s,%s,%s,%s,%s,%s,%s,%s,%s",
                            csvEscape(f.getProgramName()),
                            csvEscape(f.getEntityName()),
                            csvEscape(f.getLocation()),
                            f.getSeverity().name(),
                            csvEscape(kind),
                            csvEscape(srcPic),
                            csvEscape(tgtPic),
                            csvEscape(srcVar),
                            csvEscape(tgtVar));
                })
                .collect(Collectors.toList());
    }

    /**
     * Splits on ';' and then on the first '=' only, trimming both sides, so srcPic=9V99 gives
     * 9V99; a null string or a missing key gives the empty string, never null.
     */
    private String extractDetailField(String extraDetail, String key) {
        if (extraDetail == null) return "";
        for (String pair : extraDetail.split(";")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].trim().equals(key)) {
                return kv[1].trim();
            }
        }
        return "";
    }

    /**
     * An unrecognised kind, including the empty string, is shown as it is.
     */
    private String friendlyKind(String kind) {
        return switch (kind) {
            case "ALPHA_TO_NUMERIC"    -> "Alpha → Numeric";
            case "NUMERIC_TO_ALPHA"    -> "Numeric → Alpha";
            case "SIGNED_TO_UNSIGNED"  -> "Signed → Unsigned";
            case "INTEGER_TRUNCATION"  -> "Integer Truncation";
            case "DECIMAL_TRUNCATION"  -> "Decimal Truncation";
            case "NUMERIC_TO_EDITED"   -> "Numeric → Edited";
            default -> kind;
        };
    }

    private String csvEscape(String val) {
        // Wraps a value holding a comma, quote or newline in quotes and doubles each inner quote,
        // so a"b becomes "a""b"; null becomes an empty field.
        if (val == null) return "";
        if (val.contains(",") || val.contains("\"") || val.contains("\n"))
            return "\"" + val.replace("\"", "\"\"") + "\"";
        return val;
    }
}
