/*
 * Measures, per program, what fraction of statement nodes in the code property graph are GO TO
 * statements, and reports programs whose fraction reaches 2%. detect walks the program names;
 * computeMetrics gathers a program's STMT_ nodes, counts the GO TOs and tallies them by enclosing
 * paragraph, and determineSeverity maps the ratio onto four bands. Metrics for every program,
 * including those below the cut-off, go into the report, but findings exist only at or above it.
 * S1GotoReport builds summary statistics from all metrics yet writes CSV rows from the findings,
 * reading numbers back from each finding's extra-detail string.
 */
package garvono.smells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.DoubleSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * Detector for Smell S1: GO TO Spaghetti Code (Ratio-based).
 * 
 * Detects excessive use of GO TO statements, which create tangled
 * control flow ("spaghetti code").
 * 
 * Detection logic:
 *   - For each program, count total statements and GO TO statements
 *   - Compute GO TO ratio = GO TO count / total statements
 *   - Apply thresholds based on ratio severity
 *   - Identify which paragraphs contain the GO TOs
 */
public class S1_GotoSpaghettiDetector {

    private static final String SMELL_ID = "S1";
    private static final String SMELL_NAME = "GO TO Spaghetti Code (Ratio-based)";

    // Thresholds based on ratio of GO TOs to total statements
    private static final double RATIO_CRITICAL = 0.20;  // 20%
    private static final double RATIO_HIGH = 0.10;      // 10%
    private static final double RATIO_MEDIUM = 0.05;    // 5%
    private static final double RATIO_LOW = 0.02;       // 2%

    private final CodePropertyGraph cpg;

    public S1_GotoSpaghettiDetector(CodePropertyGraph cpg) {
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    /**
     * Runs detection and returns the S1GotoReport.
     */
    public S1GotoReport detect() {
        List<SmellFinding> findings = new ArrayList<>();
        List<ProgramGotoMetrics> allMetrics = new ArrayList<>();

        Set<String> programNames = cpg.getProgramNames();
        System.out.println("  [S1] Analyzing " + programNames.size() + " program(s) for GO TO Spaghetti");

        for (String programName : programNames) {
            ProgramGotoMetrics metrics = computeMetrics(programName);
            allMetrics.add(metrics);

            // Skip programs with minimal GO TO usage (under 2%)
            if (metrics.gotoRatio < RATIO_LOW) {
                // Programs under 0.02 still stay in allMetrics, so the summary statistics include
                // them, but get no finding; 1 GO TO in 80 statements (0.0125) is skipped, 2 in 80
                // (0.025) becomes LOW. A program with no statements has ratio 0 and is skipped
                // too.
                continue;
            }

            Severity severity = determineSeverity(metrics.gotoRatio);
            findings.add(createFinding(metrics, severity));

            System.out.println("    " + programName + ": " + metrics.gotoCount 
                + " GO TOs / " + metrics.totalStatements 
                + " statements = " + String.format("%.1f%%", metrics.gotoRatio * 100.0)
                + " (" + severity + ")");
        }

        // Sort by severity ordinal
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));

        System.out.println("  [S1] Found " + findings.size() + " GO TO Spaghetti violation(s)");

        // The program total includes programs that produced no finding, so it is the base for the
        // violation percentage.
        return new S1GotoReport(findings, allMetrics, programNames.size());
    }

    private ProgramGotoMetrics computeMetrics(String programName) {
        // Every node in the graph is scanned once per program, so work grows with programs times
        // nodes; any node whose type name begins with STMT_ counts as a statement.
        List<CpgNode> allStatements = new ArrayList<>();
        for (CpgNode node : cpg.getAllNodes()) {
            if (programName.equals(node.getProgramName()) && node.getType().name().startsWith("STMT_")) {
                allStatements.add(node);
            }
        }

        // Find all GO TO statements
        List<CpgNode> gotoStatements = allStatements.stream()
                .filter(s -> s.getType() == CpgNode.NodeType.STMT_GOTO)
                .collect(Collectors.toList());

        int totalStatements = allStatements.size();
        int gotoCount = gotoStatements.size();
        // Zero statements give ratio 0.0 instead of dividing by zero.
        double gotoRatio = totalStatements > 0 ? (double) gotoCount / totalStatements : 0.0;

        // Identify which paragraphs contain GO TOs
        Map<String, Integer> paragraphsWithGotos = new LinkedHashMap<>();
        // The LinkedHashMap keeps paragraphs in the order their first GO TO was seen, which fixes
        // the order in the description and extra detail.
        for (CpgNode gotoStmt : gotoStatements) {
            // Find parent paragraph
            CpgNode parentPara = findParentParagraph(gotoStmt);
            // A GO TO whose direct AST parent is not a paragraph is left out, so the per-paragraph
            // counts can sum to less than gotoCount.
            if (parentPara != null) {
                paragraphsWithGotos.merge(parentPara.getName(), 1, Integer::sum);
            }
        }

        return new ProgramGotoMetrics(
                programName,
                totalStatements,
                gotoCount,
                gotoRatio,
                paragraphsWithGotos);
    }

    /**
     * Looks one level up only: the first incoming AST_PARENT_OF edge whose source is a PARAGRAPH
     * wins; null when there is none.
     */
    private CpgNode findParentParagraph(CpgNode stmt) {
        // Look for AST_PARENT_OF edges from paragraph to statement
        for (CpgEdge edge : cpg.incomingEdgesOf(stmt)) {
            if (edge.getType() == CpgEdge.EdgeType.AST_PARENT_OF) {
                CpgNode parent = edge.getSource();
                if (parent.getType() == CpgNode.NodeType.PARAGRAPH) {
                    return parent;
                }
            }
        }
        return null;
    }

    private Severity determineSeverity(double ratio) {
        // Bounds are inclusive: exactly 0.20 is CRITICAL, 0.15 HIGH, 0.07 MEDIUM. Since detect
        // skips ratios under 0.02, LOW covers 0.02 up to just below 0.05.
        if (ratio >= RATIO_CRITICAL) {
            return Severity.CRITICAL;
        } else if (ratio >= RATIO_HIGH) {
            return Severity.HIGH;
        } else if (ratio >= RATIO_MEDIUM) {
            return Severity.MEDIUM;
        } else {
            return Severity.LOW;
        }
    }

    private SmellFinding createFinding(ProgramGotoMetrics m, Severity severity) {
        String description = String.format(
                "Program '%s' contains %d GO TO statements out of %d total statements (%.1f%%). " +
                "This excessive use of GO TO creates tangled, unstructured control flow (Spaghetti Code). " +
                "Paragraphs with GO TOs: %s",
                m.programName, m.gotoCount, m.totalStatements, m.gotoRatio * 100.0,
                formatParagraphMap(m.paragraphsWithGotos));

        // The target count is the largest one under 2% of all statements: 80 statements give
        // ceil(1.6) - 1 = 1.
        String advice = String.format(
                "Refactor to eliminate GO TO statements. Replace with:\n" +
                "  1. PERFORM statements for paragraph calls\n" +
                "  2. EVALUATE statements for multi-way branches\n" +
                "  3. Nested IF statements for conditional logic\n" +
                "  4. EXIT PERFORM for loop exits\n" +
                "Target: Reduce GO TO ratio to below %.0f%% (%d GO TOs). " +
                "Reference: IBM COBOL Best Practices - Avoid GO TO statements.",
                RATIO_LOW * 100.0,
                (int) Math.ceil(RATIO_LOW * m.totalStatements) - 1);

        // Locale.ROOT and three decimals give values such as gotoRatio=0.150 with a dot separator,
        // which toMetricsCsvRows later pulls out by key and writes straight into a CSV column.
        String extraDetail = String.format(Locale.ROOT,
                "gotoCount=%d;totalStatements=%d;gotoRatio=%.3f;paragraphsWithGotos=%s",
                m.gotoCount,
                m.totalStatements,
                m.gotoRatio,
                formatParagraphMap(m.paragraphsWithGotos));

        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(m.programName)
                .entityName(m.programName)  // Program-wide finding
                .sourceFile(null)  // No specific file for program-wide findings
                .lineStart(1)
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }

    private String formatParagraphMap(Map<String, Integer> map) {
        // Renders entries as "MAIN-PARA(3), EXIT-PARA(1)" in map order; an empty map gives an
        // empty string.
        return map.entrySet().stream()
                .map(e -> e.getKey() + "(" + e.getValue() + ")")
                .collect(Collectors.joining(", "));
    }

    /**
     * Per-program GO TO metrics.
     */
    public static final class ProgramGotoMetrics {
        public final String programName;
        public final int totalStatements;
        public final int gotoCount;
        public final double gotoRatio;
        public final Map<String, Integer> paragraphsWithGotos;

        ProgramGotoMetrics(String programName,
                          int totalStatements,
                          int gotoCount,
                          double gotoRatio,
                          Map<String, Integer> paragraphsWithGotos) {
            this.programName = programName;
            this.totalStatements = totalStatements;
            this.gotoCount = gotoCount;
            this.gotoRatio = gotoRatio;
            // An unmodifiable view over the map built fresh in computeMetrics, so callers cannot
            // change the counts through this field.
            this.paragraphsWithGotos = Collections.unmodifiableMap(paragraphsWithGotos);
        }
    }

    /**
     * S1-specific report with GO TO metrics.
     */
    public static final class S1GotoReport extends SmellReport {

        private final List<ProgramGotoMetrics> allMetrics;
        private final int totalPrograms;

        S1GotoReport(List<SmellFinding> findings,
                             List<ProgramGotoMetrics> allMetrics,
                             int totalPrograms) {
            super(SMELL_ID, SMELL_NAME, findings);
            // Copied before wrapping, so the report is unaffected by later changes to the list
            // built in detect.
            this.allMetrics = Collections.unmodifiableList(new ArrayList<>(allMetrics));
            this.totalPrograms = totalPrograms;
        }

        @Override
        public int totalConstructsAnalyzed() {
            return totalPrograms;
        }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : GO TO Spaghetti Code (S1)");
            lines.add("Scope         : Entire COBOL programs");
            lines.add("Reference     : IBM COBOL Best Practices; Fowler: Spaghetti Code (1999)");
            
            // The zero guard covers a graph with no programs; 10 programs with 3 findings show
            // 30.0%.
            lines.add(String.format("Programs      : %d total, %d violations (%.1f%%)",
                    totalPrograms,
                    totalFindings(),
                    totalPrograms > 0 ? (double) totalFindings() / totalPrograms * 100.0 : 0.0));

            if (!allMetrics.isEmpty()) {
                // Statistics cover every analysed program, including those below 2% that produced
                // no finding.
                DoubleSummaryStatistics ratioStats = allMetrics.stream()
                        .mapToDouble(m -> m.gotoRatio)
                        .summaryStatistics();

                lines.add(String.format("  GO TO ratio  : min=%.1f%%, max=%.1f%%, avg=%.1f%%",
                        ratioStats.getMin() * 100.0,
                        ratioStats.getMax() * 100.0,
                        ratioStats.getAverage() * 100.0));
            }

            lines.add("Note: IBM COBOL best practices recommend avoiding GO TO statements entirely.");
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            return "program,totalStatements,gotoCount,gotoRatio,severity";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            // Rows come only from findings, so programs under 2% have no CSV row; counts and ratio
            // are the strings already formatted into each finding's extra detail.
            return getFindings().stream()
                    .map(f -> {
                        String gotoCount = extractDetailField(f.getExtraDetail(), "gotoCount");
                        String totalStatements = extractDetailField(f.getExtraDetail(), "totalStatements");
                        String gotoRatio = extractDetailField(f.getExtraDetail(), "gotoRatio");
                        // Column order puts totalStatements before gotoCount, matching the header
                        // rather than the order in the extra detail.
                        return String.format("%s,%s,%s,%s,%s",
                            csvEscape(f.getProgramName()),
                            totalStatements,
                            gotoCount,
                            gotoRatio,
                            f.getSeverity().name());
                    })
                    .collect(Collectors.toList());
        }

        private String extractDetailField(String extraDetail, String key) {
            if (extraDetail == null) return "";
            // Each pair is split at its first '=' only, so a value containing '=' stays intact; a
            // null detail or missing key yields an empty field.
            for (String pair : extraDetail.split(";")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals(key)) {
                    return kv[1].trim();
                }
            }
            return "";
        }

        private String csvEscape(String s) {
            if (s == null) return "";
            // Unlike the PERFORM THRU report's version, a newline also triggers quoting, since an
            // unquoted newline would end the CSV row.
            if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }
    }
}
