/*
 * Scans every PERFORM statement in the code property graph and keeps those with a non-blank THRU
 * target. Each one whose start and end paragraphs both resolve by name becomes a rated finding
 * plus a metrics record. For each such pair, detect derives the line distance between the two
 * paragraphs, whether they sit in different sections and a name-similarity score, then passes
 * these to determineSeverity and createFinding, which builds the description and advice text. The
 * findings, the metrics and two statement counts go to S7Report, which renders summary lines and
 * CSV rows from the stored metrics. A detector holds only the graph, so each detect call builds
 * fresh lists.
 */
package garvono.smells;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgNode;

/**
 * Detector for Smell S7: PERFORM THRU misuse.
 * 
 * Reports every PERFORM THRU/THROUGH statement whose target paragraphs can be
 * resolved, rating it by line span, section boundaries and name similarity.
 * 
 * Reference: IBM COBOL Coding Standards - Avoid PERFORM THRU
 */
public class PerformThruDetector {

    /**
     * Identifier and display name passed both to every finding and to the report's superclass, so
     * findings and report carry the same label.
     */
    private static final String SMELL_ID = "S7";
    private static final String SMELL_NAME = "PERFORM THRU Misuse";

    /**
     * Thresholds for determining severity. Spans are compared with strict greater-than, so a span
     * of exactly 100, 200 or 500 lines falls into the lower band.
     */
    private static final int THRESHOLD_LOW = 100;    // Small span
    private static final int THRESHOLD_MEDIUM = 200; // Medium span
    private static final int THRESHOLD_HIGH = 500;   // Large span

    /**
     * Source of PERFORM nodes and of paragraph lookup by name; rejected when null at construction,
     * so no method here checks it again.
     */
    private final CodePropertyGraph cpg;

    public PerformThruDetector(CodePropertyGraph cpg) {
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    /**
     * Runs detection and returns the S7Report.
     */
    public S7Report detect() {
        // The two lists grow in step: each resolved THRU statement adds exactly one finding and
        // one metrics entry, so their sizes always match.
        List<SmellFinding> findings = new ArrayList<>();
        List<PerformThruMetrics> allMetrics = new ArrayList<>();

        // Get all PERFORM statements
        List<CpgNode> performStatements = cpg.getNodesByType(CpgNode.NodeType.STMT_PERFORM);

        System.out.println("  [S7] Analyzing " + performStatements.size() + " PERFORM statements");

        // Counts every PERFORM with a non-blank THRU target, including those whose paragraphs
        // cannot be resolved, so it can exceed the finding count; three THRU statements where one
        // names an unknown paragraph give thruCount 3 and 2 findings.
        int thruCount = 0;

        for (CpgNode performStmt : performStatements) {
            // A PERFORM without THRU has a null or blank THRU target and is skipped, yet it still
            // counts toward the PERFORM total handed to the report.
            String thruTarget = performStmt.getProperty("performThruTarget");
            String fromTarget = performStmt.getProperty("performTarget");

            // Check if this is a PERFORM THRU statement
            if (thruTarget != null && !thruTarget.isBlank()) {
                thruCount++;

                // Find the paragraphs
                List<CpgNode> fromParas = cpg.getParagraphsByName(fromTarget);
                List<CpgNode> thruParas = cpg.getParagraphsByName(thruTarget);

                // An unresolved name on either side yields only a console warning, with no finding
                // and no metrics entry.
                if (!fromParas.isEmpty() && !thruParas.isEmpty()) {
                    // When several paragraphs share a name, only the first one returned by the
                    // lookup is used for each end.
                    CpgNode fromPara = fromParas.get(0);
                    CpgNode thruPara = thruParas.get(0);

                    // Calculate metrics
                    int fromLine = fromPara.getLine();
                    int thruLine = thruPara.getLine();
                    int span = Math.abs(thruLine - fromLine);

                    // Check if in different sections
                    String fromSection = fromPara.getProperty("section");
                    String thruSection = thruPara.getProperty("section");
                    // Objects.equals treats two missing section properties as the same section, so
                    // paragraphs with no recorded section are never cross-section; one null and
                    // one non-null counts as different.
                    boolean differentSections = !Objects.equals(fromSection, thruSection);

                    // Name-based similarity heuristic
                    double semanticSimilarity = calculateSemanticSimilarity(
                            fromPara.getName(), thruPara.getName());

                    // Determine severity
                    Severity severity = determineSeverity(span, differentSections, semanticSimilarity);

                    // Create finding
                    findings.add(createFinding(performStmt, fromPara, thruPara, 
                            span, differentSections, semanticSimilarity, severity));

                    // Record metrics
                    allMetrics.add(new PerformThruMetrics(
                            performStmt.getProgramName(),
                            fromPara.getName(),
                            thruPara.getName(),
                            fromLine,
                            thruLine,
                            span,
                            differentSections,
                            semanticSimilarity,
                            performStmt.getLine()
                    ));
                } else {
                    System.out.println("  [S7] Warning: Could not find paragraphs for PERFORM THRU: " 
                            + fromTarget + " THRU " + thruTarget);
                }
            }
        }

        System.out.println("  [S7] Found " + thruCount + " PERFORM THRU statements");
        System.out.println("  [S7] Violations: " + findings.size());

        // Sort by severity ordinal
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));

        // The report receives the count of all PERFORM statements, not only THRU ones, as its
        // total of analysed constructs.
        return new S7Report(findings, allMetrics, performStatements.size(), thruCount);
    }

    /**
     * Calculates a simple similarity score between two paragraph names.
     */
    private double calculateSemanticSimilarity(String name1, String name2) {
        // A null name on either side scores 0.0, which determineSeverity treats as unrelated.
        if (name1 == null || name2 == null) return 0.0;

        // Normalize names
        String n1 = name1.toUpperCase();
        // Upper-casing makes every comparison case-insensitive: "Init-Para" and "INIT-PARA" score
        // 1.0.
        String n2 = name2.toUpperCase();

        // Exact match
        if (n1.equals(n2)) return 1.0;

        // Check if names share a common numeric prefix
        String prefix1 = n1.replaceAll("-.*$", "");
        // The regex removes everything from the first hyphen onward, so "0110-FOO" becomes "0110";
        // a name without a hyphen stays whole.
        String prefix2 = n2.replaceAll("-.*$", "");
        // Both prefixes must be equal and all digits: "0110-FOO" and "0110-BAR" give 0.8, while
        // "INIT-A" and "INIT-B" fail the digit test and fall through to the shared-word check,
        // where "INIT" gives 0.5.
        if (prefix1.equals(prefix2) && prefix1.matches("\\d+")) {
            // Same numeric prefix (e.g., "0110-FOO" and "0110-BAR")
            return 0.8;
        }

        // Check for common words
        String[] words1 = n1.split("[-_]");
        String[] words2 = n2.split("[-_]");
        Set<String> set1 = new HashSet<>(Arrays.asList(words1));
        Set<String> set2 = new HashSet<>(Arrays.asList(words2));
        // retainAll leaves only the words present in both names; "READ-CUSTOMER" and
        // "WRITE-CUSTOMER" share "CUSTOMER" and score 0.5.
        set1.retainAll(set2);

        if (!set1.isEmpty()) {
            return 0.5; // Some common words
        }

        // The score can therefore only be 0.0, 0.5, 0.8 or 1.0.
        return 0.0; // No similarity
    }

    /**
     * Determines severity based on multiple factors.
     */
    private Severity determineSeverity(int span, boolean differentSections, 
                                       double semanticSimilarity) {
        // Very large spans, or cross-section ranges with unrelated names, are critical
        if (span > THRESHOLD_HIGH || (differentSections && semanticSimilarity < 0.3)) {
            // Because similarity takes only 0.0, 0.5, 0.8 or 1.0, "below 0.3" here means no shared
            // word at all; span 40, different sections, "INIT-A" against "CALC-TOTAL" is CRITICAL.
            return Severity.CRITICAL;
        }
        // Medium spans, cross-section ranges or unrelated names
        if (span > THRESHOLD_MEDIUM || differentSections || semanticSimilarity < 0.3) {
            // Reached only when the span is at most 500 and the pair is not both cross-section and
            // unrelated; any one of span over 200, cross-section, or unrelated names gives HIGH,
            // e.g. span 250, same section, similarity 0.5.
            return Severity.HIGH;
        }
        if (span > THRESHOLD_LOW) {
            // Only same-section pairs with related names reach here: span 101 to 200 gives MEDIUM,
            // while span exactly 100 falls through to LOW.
            return Severity.MEDIUM;
        }
        return Severity.LOW;
    }

    private SmellFinding createFinding(
            CpgNode performStmt,
            CpgNode fromPara,
            CpgNode thruPara,
            int span,
            boolean differentSections,
            double semanticSimilarity,
            Severity severity) {

        String entityName = String.format("PERFORM %s THRU %s", 
                fromPara.getName(), thruPara.getName());

        // The label uses greater-than 0.5, so a shared-word score of exactly 0.5 reads "unrelated"
        // and only 0.8 or 1.0 read "related".
        String sourceLoc = String.format("%s:%d (span: %d lines, %s section, %s)",
                performStmt.getSourceFile(),
                performStmt.getLine(),
                span,
                differentSections ? "different" : "same",
                semanticSimilarity > 0.5 ? "related" : "unrelated");

        String description = buildDescription(fromPara, thruPara, span, 
                differentSections, semanticSimilarity);

        String advice = buildAdvice(fromPara, thruPara, span, differentSections);

        // Semicolon-separated key=value pairs carry the raw values for later parsing.
        String extraDetail = String.format(
                "fromPara=%s;thruPara=%s;span=%d;differentSections=%b;semanticSimilarity=%.2f;line=%d",
                fromPara.getName(),
                thruPara.getName(),
                span,
                differentSections,
                semanticSimilarity,
                performStmt.getLine());

        // The finding is anchored at the PERFORM statement's file and line, not at either
        // paragraph.
        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(performStmt.getProgramName())
                .entityName(entityName)
                .sourceFile(performStmt.getSourceFile())
                .lineStart(performStmt.getLine())
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }

    private String buildDescription(CpgNode fromPara, CpgNode thruPara, int span,
                                    boolean differentSections, double semanticSimilarity) {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("PERFORM THRU spans from '%s' (line %d) to '%s' (line %d). ",
                fromPara.getName(), fromPara.getLine(),
                thruPara.getName(), thruPara.getLine()));
        sb.append(String.format("Total span: %d lines. ", span));
        
        if (differentSections) {
            sb.append("Paragraphs are in different sections. ");
        }
        // Same cut-off as determineSeverity, so the sentence appears exactly when the names share
        // no word or a name was null.
        if (semanticSimilarity < 0.3) {
            sb.append("Paragraph names suggest unrelated functionality. ");
        }
        sb.append("This creates hidden control flow dependencies and violates " +
                "structured programming principles.");
        
        return sb.toString();
    }

    private String buildAdvice(CpgNode fromPara, CpgNode thruPara, int span,
                               boolean differentSections) {
        StringBuilder sb = new StringBuilder();
        
        // The prefix matches only the span condition for CRITICAL; a pair rated CRITICAL for being
        // cross-section with unrelated names gets no prefix.
        if (span > THRESHOLD_HIGH) {
            sb.append("CRITICAL: The large span (" + span + " lines) indicates " +
                    "the THRU range covers too much code. ");
        }
        
        sb.append("Refactoring recommendations:\n");
        sb.append("  1. Replace PERFORM THRU with individual PERFORM calls to each paragraph\n");
        sb.append("  2. Extract the logic between " + fromPara.getName() + 
                " and " + thruPara.getName() + " into a single cohesive paragraph\n");
        sb.append("  3. If the paragraphs are unrelated, split the PERFORM into separate statements\n");
        sb.append("  4. Consider using inline PERFORM (END-PERFORM) for better structure\n");
        sb.append("Reference: IBM COBOL Coding Standards - Avoid PERFORM THRU (Section 5.2.3)");
        
        return sb.toString();
    }

    /**
     * S7-specific report with PERFORM THRU metrics.
     */
    public static final class S7Report extends SmellReport {

        private final List<PerformThruMetrics> allMetrics;
        private final int totalPerformStatements;
        private final int totalThruStatements;

        S7Report(List<SmellFinding> findings,
                 List<PerformThruMetrics> allMetrics,
                 int totalPerformStatements,
                 int totalThruStatements) {
            super(SMELL_ID, SMELL_NAME, findings);
            // Copying before wrapping means later changes to the list built in detect cannot reach
            // the report, and callers of getAllMetrics cannot modify it.
            this.allMetrics = Collections.unmodifiableList(new ArrayList<>(allMetrics));
            this.totalPerformStatements = totalPerformStatements;
            this.totalThruStatements = totalThruStatements;
        }

        @Override
        public int totalConstructsAnalyzed() {
            // All PERFORM statements are counted here, so the base for percentages includes
            // non-THRU PERFORMs.
            return totalPerformStatements;
        }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : PERFORM THRU Misuse (S7)");
            lines.add("Scope         : PERFORM statements with THRU/THROUGH");
            lines.add("Reference     : IBM COBOL Anti-pattern Documentation §5.2.3");
            
            // The zero guard avoids division when no PERFORM exists; 40 PERFORMs with 6 THRU show
            // 15.0%.
            lines.add(String.format("PERFORM stmts : %d total, %d with THRU (%.1f%%)",
                    totalPerformStatements,
                    totalThruStatements,
                    totalPerformStatements > 0 ? (double) totalThruStatements / totalPerformStatements * 100.0 : 0.0));

            // Metrics exist only for resolved THRU pairs, so inside this block the division by
            // allMetrics.size() never sees zero.
            if (!allMetrics.isEmpty()) {
                IntSummaryStatistics spanStats = allMetrics.stream()
                        .mapToInt(m -> m.span)
                        .summaryStatistics();
                long differentSectionsCount = allMetrics.stream()
                        .filter(m -> m.differentSections)
                        .count();

                lines.add(String.format("  Span stats    : min=%d, max=%d, avg=%.1f",
                    spanStats.getMin(), spanStats.getMax(), spanStats.getAverage()));
                lines.add(String.format("  Cross-section : %d (%.1f%%)",
                    differentSectionsCount, 
                    (double) differentSectionsCount / allMetrics.size() * 100.0));
            }

            lines.add("Note: PERFORM THRU creates hidden dependencies and is " +
                    "discouraged by IBM standards.");
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            return "program,fromPara,thruPara,fromLine,thruLine,span,differentSections,semanticSimilarity,performLine";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            // Locale.ROOT keeps a dot as the decimal separator, so a similarity such as 0.80
            // cannot insert an extra comma into the row.
            return allMetrics.stream()
                    .map(m -> String.format(Locale.ROOT, "%s,%s,%s,%d,%d,%d,%b,%.2f,%d",
                        csvEscape(m.programName),
                        csvEscape(m.fromPara),
                        csvEscape(m.thruPara),
                        m.fromLine,
                        m.thruLine,
                        m.span,
                        m.differentSections,
                        m.semanticSimilarity,
                        m.performLine))
                    .collect(Collectors.toList());
        }

        /**
         * Null becomes an empty field; a value with a comma or quote is wrapped in quotes with
         * inner quotes doubled, so A"B becomes "A""B".
         */
        private String csvEscape(String s) {
            if (s == null) return "";
            if (s.contains(",") || s.contains("\"")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }

        public List<PerformThruMetrics> getAllMetrics() {
            return allMetrics;
        }

        public int getTotalThruStatements() {
            return totalThruStatements;
        }
    }

    /**
     * Per-PERFORM THRU statement metrics.
     */
    public static final class PerformThruMetrics {
        /**
         * Immutable record of one resolved THRU pair; span always equals the absolute difference
         * of thruLine and fromLine.
         */
        public final String programName;
        public final String fromPara;
        public final String thruPara;
        public final int fromLine;
        public final int thruLine;
        public final int span;
        public final boolean differentSections;
        public final double semanticSimilarity;
        /**
         * Line of the PERFORM statement itself, distinct from the two paragraph lines.
         */
        public final int performLine;

        PerformThruMetrics(String programName,
                          String fromPara,
                          String thruPara,
                          int fromLine,
                          int thruLine,
                          int span,
                          boolean differentSections,
                          double semanticSimilarity,
                          int performLine) {
            this.programName = programName;
            this.fromPara = fromPara;
            this.thruPara = thruPara;
            this.fromLine = fromLine;
            this.thruLine = thruLine;
            this.span = span;
            this.differentSections = differentSections;
            this.semanticSimilarity = semanticSimilarity;
            this.performLine = performLine;
        }
    }
}
