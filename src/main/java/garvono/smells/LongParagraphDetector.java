package garvono.smells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * S3 – Long Paragraph (Paragraph Bloat)
 *
 * <p><b>Smell definition:</b> A COBOL paragraph whose body contains too many
 * logical statements, spans too many physical source lines, or exhibits an
 * elevated cyclomatic complexity is <em>too long</em> to be a cohesive,
 * readable unit of procedure.
 *
 * <h3>Detection thresholds (configurable)</h3>
 * <table>
 *   <caption>S3 Detection Thresholds</caption>
 *   <tr><th>Metric</th><th>Default Threshold</th></tr>
 *   <tr><td>Physical line span (lineEnd − lineStart + 1)</td><td>100 lines</td></tr>
 *   <tr><td>Logical statement count</td><td>50 statements</td></tr>
 *   <tr><td>Cyclomatic complexity (1 + branches)</td><td>10</td></tr>
 * </table>
 *
 * <h3>Severity classification</h3>
 * <ul>
 *   <li><b>LOW</b>      – one threshold exceeded, no metric above 1.5× its threshold</li>
 *   <li><b>MEDIUM</b>   – two or more thresholds exceeded, no metric above 1.5× its threshold</li>
 *   <li><b>HIGH</b>     – any metric above 1.5× its threshold, none above 2×</li>
 *   <li><b>CRITICAL</b> – any metric above 2× its threshold</li>
 * </ul>
 *
 * <h3>Additional output</h3>
 * <ul>
 *   <li>Per-statement-type breakdown in {@code extraDetail}.</li>
 *   <li>Metric export (CSV) for all paragraphs (not only flagged ones) via
 *       {@link S3Report#toMetricsCsvRows()}.</li>
 *   <li>Tunable thresholds via fluent setters.</li>
 * </ul>
 *
 * <h3>CPG schema dependencies</h3>
 * <ul>
 *   <li>{@code PARAGRAPH} node: {@code name}, {@code programName},
 *       {@code sourceFile}, {@code line} (start), {@code lineEnd} (end)</li>
 *   <li>Direct {@code STMT_*} children via {@code AST_PARENT_OF} edges</li>
 *   <li>{@code PERFORM} nodes encode {@code performTarget} — inline performs
 *       are counted as branching constructs for CC</li>
 * </ul>
 */
public class LongParagraphDetector {

    // ── Default thresholds ──────────────────────────────────────────────────

    /** Maximum physical source lines per paragraph. */
    static final int DEFAULT_LINE_THRESHOLD  = 100;

    /** Maximum logical statement count per paragraph. */
    static final int DEFAULT_STMT_THRESHOLD  = 50;

    /** Maximum cyclomatic complexity per paragraph. */
    static final int DEFAULT_CYCLO_THRESHOLD = 10;

    private final CodePropertyGraph cpg;

    // Configurable tunable thresholds
    private int lineThreshold  = DEFAULT_LINE_THRESHOLD;
    private int stmtThreshold  = DEFAULT_STMT_THRESHOLD;
    private int cycloThreshold = DEFAULT_CYCLO_THRESHOLD;

    public LongParagraphDetector(CodePropertyGraph cpg) {
        // Fails at construction, so detect never sees a null graph.
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    // ── Fluent configuration ──────────────────────────────────────────────

    /**
     * Overrides the physical line threshold (default 100).
     *
     * @param t positive integer
     */
    public LongParagraphDetector withLineThreshold(int t) {
        // Thresholds must be at least 1 because buildRefactoringAdvice divides each metric by its
        // threshold, and a zero would throw ArithmeticException.
        if (t < 1) throw new IllegalArgumentException("lineThreshold must be >= 1");
        this.lineThreshold = t;
        return this;
    }

    /**
     * Overrides the logical statement count threshold (default 50).
     *
     * @param t positive integer
     */
    public LongParagraphDetector withStmtThreshold(int t) {
        if (t < 1) throw new IllegalArgumentException("stmtThreshold must be >= 1");
        this.stmtThreshold = t;
        return this;
    }

    /**
     * Overrides the cyclomatic complexity threshold (default 10).
     *
     * @param t positive integer
     */
    public LongParagraphDetector withCycloThreshold(int t) {
        if (t < 1) throw new IllegalArgumentException("cycloThreshold must be >= 1");
        this.cycloThreshold = t;
        return this;
    }

    // ── Primary detection entry point ─────────────────────────────────────

    /**
     * Runs S3 detection and returns a structured {@link S3Report}.
     *
     * @return non-null S3Report with findings and raw metrics for all paragraphs
     */
    public S3Report detect() {
        List<CpgNode> paragraphs =
                cpg.getNodesByType(CpgNode.NodeType.PARAGRAPH);

        List<SmellFinding>    findings   = new ArrayList<>();
        List<ParagraphMetrics> allMetrics = new ArrayList<>();

        for (CpgNode para : paragraphs) {
            ParagraphMetrics metrics = computeMetrics(para);
            allMetrics.add(metrics);

            List<String> violated = classifyViolations(metrics);
            // Only violating paragraphs become findings, but every paragraph's metrics are kept
            // for the CSV export and the report statistics.
            if (!violated.isEmpty()) {
                Severity severity = computeSeverity(metrics, violated.size());
                findings.add(buildFinding(para, metrics, violated, severity));
            }
        }

        // Sort: severity ordinal ascending, then physical line count descending
        findings.sort(Comparator
                .comparingInt((SmellFinding f) -> f.getSeverity().ordinal())
                .thenComparingInt(f -> -lookupPhysLines(f, allMetrics)));

        // The report captures the thresholds in force now. Later with* calls do not change a
        // report that has already been returned.
        return new S3Report(
                findings, allMetrics, paragraphs.size(),
                lineThreshold, stmtThreshold, cycloThreshold);
    }

    // ── Metric computation ────────────────────────────────────────────────

    /**
     * Computes S3 metrics for a single paragraph node.
     *
     * <p>Logical statement count is the number of nodes that are direct AST
     * children of the paragraph node (depth 1). Nested statements
     * (e.g., inside IF bodies) are NOT counted here.
     *
     * <p>Cyclomatic complexity: 1 + number of branch-inducing direct children
     * (IF, EVALUATE, inline PERFORM).
     */
    private ParagraphMetrics computeMetrics(CpgNode para) {
        int lineStart = para.getLine();
        int lineEnd   = parseIntProperty(para, "lineEnd", lineStart);
        // A missing or unparsable lineEnd falls back to lineStart, giving a one-line span. A
        // lineEnd before lineStart is also clamped to 1.
        int physLines = Math.max(1, lineEnd - lineStart + 1);

        // Collect direct AST children
        List<CpgNode> stmtChildren = cpg.outgoingEdgesOf(para).stream()
                .filter(e -> e.getType() == CpgEdge.EdgeType.AST_PARENT_OF)
                .map(CpgEdge::getTarget)
                .collect(Collectors.toList());

        int stmtCount = stmtChildren.size();

        // Cyclomatic complexity = 1 + branch-inducing statements
        long branchCount = stmtChildren.stream().filter(this::isBranchInducing).count();
        int cc = 1 + (int) branchCount;

        // Statement type breakdown
        Map<String, Integer> typeBreakdown = new LinkedHashMap<>();
        for (CpgNode stmt : stmtChildren) {
            // For example, STMT_PERFORM becomes "PERFORM". The LinkedHashMap keeps first-seen
            // order, which decides ties in formatTypeBreakdown.
            String type = stmt.getType().name().replace("STMT_", "").replace("_", "-");
            typeBreakdown.merge(type, 1, Integer::sum);
        }

        return new ParagraphMetrics(para.getProgramName(), para.getName(),
                lineStart, lineEnd, physLines, stmtCount, cc,
                typeBreakdown, para.getSourceFile());
    }

    /**
     * Returns {@code true} if the statement adds to cyclomatic complexity.
     *
     * <ul>
     *   <li>{@code IF} – binary predicate node</li>
     *   <li>{@code EVALUATE} – N-way branch</li>
     *   <li>{@code PERFORM} without a target – inline loop</li>
     * </ul>
     */
    private boolean isBranchInducing(CpgNode stmt) {
        switch (stmt.getType()) {
            case STMT_IF:
            case STMT_EVALUATE:
                return true;
            case STMT_PERFORM:
                // Inline PERFORM (no paragraph name) → loop branch
                String target = stmt.getProperty("performTarget");
                // A PERFORM with a null or blank target counts as a branch. Any named target does
                // not.
                return target == null || target.isBlank();
            default:
                return false;
        }
    }

    // ── Violation classification ──────────────────────────────────────────

    private List<String> classifyViolations(ParagraphMetrics m) {
        List<String> violated = new ArrayList<>();
        if (m.physicalLines    > lineThreshold)  violated.add("physicalLines");
        if (m.statementCount   > stmtThreshold)  violated.add("statementCount");
        if (m.cyclomaticComplexity > cycloThreshold) violated.add("cyclomaticComplexity");
        return violated;
    }

    private Severity computeSeverity(ParagraphMetrics m, int violatedCount) {
        // CRITICAL is checked first, so one metric above 2× wins regardless of how many thresholds
        // were violated. With the defaults this means more than 200 lines, 100 statements or CC
        // 20.
        if (m.physicalLines       > 2 * lineThreshold
                || m.statementCount   > 2 * stmtThreshold
                || m.cyclomaticComplexity > 2 * cycloThreshold) {
            return Severity.CRITICAL;
        }
        // The int cast floors 1.5× the threshold. For integer metrics, "> floor(1.5t)" selects the
        // same values as "> 1.5t". With CC threshold 7 the cutoff is 10, so CC 11 and above is
        // HIGH.
        if (m.physicalLines       > (int)(1.5 * lineThreshold)
                || m.statementCount   > (int)(1.5 * stmtThreshold)
                || m.cyclomaticComplexity > (int)(1.5 * cycloThreshold)) {
            return Severity.HIGH;
        }
        // This is reached only when no metric is above 1.5× its threshold, so MEDIUM and LOW
        // depend on the violation count alone.
        if (violatedCount >= 2) return Severity.MEDIUM;
        return Severity.LOW;
    }

    // ── Finding builder ───────────────────────────────────────────────────

    private SmellFinding buildFinding(CpgNode para, ParagraphMetrics m,
                                      List<String> violated, Severity severity) {
        String extraDetail = String.format(
                "physLines=%d;stmtCount=%d;CC=%d;breakdown=%s",
                m.physicalLines, m.statementCount, m.cyclomaticComplexity,
                formatTypeBreakdown(m.typeBreakdown));

        return new SmellFinding.Builder()
                .smellId("S3")
                .smellName("Long Paragraph")
                .programName(para.getProgramName())
                .entityName(para.getName())
                .sourceFile(para.getSourceFile())
                .lineStart(m.lineStart)
                .lineEnd(m.lineEnd)
                .severity(severity)
                .description(buildDescription(m, violated))
                .refactoringAdvice(buildRefactoringAdvice(m, violated))
                .extraDetail(extraDetail)
                .build();
    }

    private String buildDescription(ParagraphMetrics m, List<String> violated) {
        StringBuilder sb = new StringBuilder(String.format(
                "Paragraph '%s' in program '%s' (lines %d–%d) exceeds size "
                + "thresholds: ",
                m.paragraphName, m.programName, m.lineStart, m.lineEnd));

        List<String> details = new ArrayList<>();
        // Details are always appended in line, statement, CC order, whatever their severity.
        // Because violated is non-empty here, at least one detail is present.
        if (violated.contains("physicalLines")) {
            details.add(String.format("%d physical lines (threshold: %d)",
                    m.physicalLines, lineThreshold));
        }
        if (violated.contains("statementCount")) {
            details.add(String.format("%d logical statements (threshold: %d)",
                    m.statementCount, stmtThreshold));
        }
        if (violated.contains("cyclomaticComplexity")) {
            details.add(String.format("cyclomatic complexity %d (threshold: %d)",
                    m.cyclomaticComplexity, cycloThreshold));
        }

        sb.append(String.join("; ", details)).append(".");
        return sb.toString();
    }

    private String buildRefactoringAdvice(ParagraphMetrics m, List<String> violated) {
        // The first violated metric drives the specific advice
        String dominant = violated.get(0);

        // Estimate number of sub-paragraphs needed: largest metric/threshold ratio, at least 2
        int splits = Math.max(2,
                Math.max(m.physicalLines / lineThreshold,
                Math.max(m.statementCount / stmtThreshold,
                         m.cyclomaticComplexity / cycloThreshold)));

        String core = String.format(
                "Apply 'Extract Paragraph' (Fowler 1999 §6.1 adapted for COBOL): "
                + "split '%s' into ~%d focused paragraphs, each with one "
                + "responsibility. Replace statement blocks with PERFORM "
                + "<new-paragraph-name>. ",
                m.paragraphName, splits);

        String specific;
        switch (dominant) {
            case "cyclomaticComplexity":
                // CC minus 1 recovers the number of branch-inducing direct children counted in
                // computeMetrics.
                specific = String.format(
                        "Priority: %d branch points. Extract each major "
                        + "conditional into its own paragraph (e.g. "
                        + "PERFORM %s-VALIDATE-INPUT, PERFORM %s-PROCESS-RECORD). "
                        + "IBM COBOL Tuning Guide §2.3 recommends CC ≤ %d.",
                        m.cyclomaticComplexity - 1,
                        m.paragraphName, m.paragraphName,
                        cycloThreshold);
                break;
            case "statementCount":
                specific = String.format(
                        "Priority: %d statements indicate multiple concerns. "
                        + "Group I/O, computation, and validation into separate "
                        + "paragraphs. Statement breakdown: %s.",
                        m.statementCount,
                        formatTypeBreakdown(m.typeBreakdown));
                break;
            default: // physicalLines
                specific = String.format(
                        "Priority: %d physical lines impede single-screen review. "
                        + "Extract logical phases (init, process, finalise) into "
                        + "named paragraphs.",
                        m.physicalLines);
                break;
        }

        return core + specific;
    }

    // ── Helpers ───────────────────────────────────────────────────────────

    private int parseIntProperty(CpgNode node, String key, int defaultVal) {
        String val = node.getProperty(key);
        // A missing or non-numeric value yields defaultVal instead of throwing.
        if (val == null) return defaultVal;
        try { return Integer.parseInt(val); } catch (NumberFormatException e) { return defaultVal; }
    }

    private String formatTypeBreakdown(Map<String, Integer> bd) {
        // Stream.sorted is stable on this ordered stream, so types with equal counts keep
        // first-seen order. Only the five most frequent types are shown.
        return bd.entrySet().stream()
                .sorted(Map.Entry.<String, Integer>comparingByValue().reversed())
                .limit(5) // top-5 statement types
                .map(e -> e.getKey() + "=" + e.getValue())
                .collect(Collectors.joining(", "));
    }

    /**
     * Matches by paragraph and program name, taking the first match when names repeat. A finding
     * with no match sorts as 0 lines, which is last within its severity. Each call scans the whole
     * metrics list.
     */
    private int lookupPhysLines(SmellFinding f, List<ParagraphMetrics> allMetrics) {
        return allMetrics.stream()
                .filter(m -> m.paragraphName.equals(f.getEntityName())
                          && m.programName.equals(f.getProgramName()))
                .findFirst()
                .map(m -> m.physicalLines)
                .orElse(0);
    }

    // ── Inner class: ParagraphMetrics ─────────────────────────────────────

    /**
     * Carries computed metrics for one paragraph.
     *
     * <p>All fields are {@code final} and public.
     */
    public static final class ParagraphMetrics {
        public final String programName;
        public final String paragraphName;
        public final int    lineStart;
        public final int    lineEnd;
        /** Physical source lines: {@code lineEnd − lineStart + 1}. */
        public final int    physicalLines;
        /** Count of direct AST children. */
        public final int    statementCount;
        /**
         * Cyclomatic complexity: {@code 1 + branch-inducing children}.
         */
        public final int    cyclomaticComplexity;
        public final Map<String, Integer> typeBreakdown;
        public final String sourceFile;

        ParagraphMetrics(String programName, String paragraphName,
                         int lineStart, int lineEnd,
                         int physicalLines, int statementCount,
                         int cyclomaticComplexity,
                         Map<String, Integer> typeBreakdown,
                         String sourceFile) {
            this.programName           = programName;
            this.paragraphName         = paragraphName;
            this.lineStart             = lineStart;
            this.lineEnd               = lineEnd;
            this.physicalLines         = physicalLines;
            this.statementCount        = statementCount;
            this.cyclomaticComplexity  = cyclomaticComplexity;
            // Wraps the map read-only. The map is built fresh per paragraph in computeMetrics, so
            // no other code mutates it.
            this.typeBreakdown         = Collections.unmodifiableMap(typeBreakdown);
            this.sourceFile            = sourceFile;
        }

        public String toCsvRow() {
            return String.join(",",
                    csvEscape(programName),
                    csvEscape(paragraphName),
                    String.valueOf(lineStart),
                    String.valueOf(lineEnd),
                    String.valueOf(physicalLines),
                    String.valueOf(statementCount),
                    String.valueOf(cyclomaticComplexity));
        }

        private static String csvEscape(String s) {
            // A null name becomes an empty field. A value is quoted only when it contains a comma.
            if (s == null) return "";
            return s.contains(",") ? "\"" + s + "\"" : s;
        }

        @Override
        public String toString() {
            return String.format(
                "ParagraphMetrics[%s::%s lines=%d-%d physLines=%d stmts=%d CC=%d]",
                programName, paragraphName, lineStart, lineEnd,
                physicalLines, statementCount, cyclomaticComplexity);
        }
    }

    // ── Inner class: S3Report ─────────────────────────────────────────────

    /**
     * Full S3 detection report with raw per-paragraph metrics and smell findings.
     */
    public static final class S3Report extends SmellReport {

        private final List<ParagraphMetrics> allMetrics;
        private final int totalParagraphs;
        private final int lineThreshold;
        private final int stmtThreshold;
        private final int cycloThreshold;

        S3Report(List<SmellFinding> findings,
                 List<ParagraphMetrics> allMetrics,
                 int totalParagraphs,
                 int lineThreshold, int stmtThreshold, int cycloThreshold) {
            super("S3", "Long Paragraph", findings);
            // Copied before wrapping, so later changes to the detector's list do not reach the
            // report.
            this.allMetrics      = Collections.unmodifiableList(
                    new ArrayList<>(allMetrics));
            this.totalParagraphs = totalParagraphs;
            this.lineThreshold   = lineThreshold;
            this.stmtThreshold   = stmtThreshold;
            this.cycloThreshold  = cycloThreshold;
        }

        /**
         * Counts all paragraphs in the graph, including compliant ones.
         */
        @Override public int totalConstructsAnalyzed() { return totalParagraphs; }

        @Override protected List<String> smellSpecificSummaryLines() {
            return List.of(
                String.format("Thresholds : lines > %d | stmts > %d | CC > %d",
                        lineThreshold, stmtThreshold, cycloThreshold),
                String.format("Longest    : %d lines  (median: %.1f lines)",
                        maxPhysicalLines(), medianPhysicalLines()));
        }

        @Override public String metricsCsvHeader() {
            // Column order must match toCsvRow. The type breakdown and source file are not
            // exported.
            return "program,paragraph,lineStart,lineEnd,physLines,stmtCount,CC";
        }

        @Override public List<String> toMetricsCsvRows() {
            return allMetrics.stream()
                    .map(ParagraphMetrics::toCsvRow)
                    .collect(Collectors.toList());
        }

        /** All paragraph metrics—including compliant paragraphs. */
        public List<ParagraphMetrics> getAllMetrics() { return allMetrics; }

        /**
         * Returns the top-N paragraphs by physical line count descending.
         *
         * @param n number of top entries to return
         */
        public List<ParagraphMetrics> topN(int n) {
            // The sort is stable, so paragraphs with equal line spans keep detection order.
            // Stream.limit throws IllegalArgumentException for a negative n.
            return allMetrics.stream()
                    .sorted(Comparator.comparingInt((ParagraphMetrics m) -> m.physicalLines).reversed())
                    .limit(n)
                    .collect(Collectors.toList());
        }

        /** Returns the maximum physical line span across all paragraphs. */
        public int maxPhysicalLines() {
            // Returns 0 when no paragraphs were analysed.
            return allMetrics.stream().mapToInt(m -> m.physicalLines).max().orElse(0);
        }

        /** Returns the median physical line span. */
        public double medianPhysicalLines() {
            List<Integer> sorted = allMetrics.stream()
                    .map(m -> m.physicalLines).sorted().collect(Collectors.toList());
            int n = sorted.size();
            if (n == 0) return 0;
            // An even count averages the two middle values. For example, 10, 20, 30, 40 gives
            // 25.0. An empty list returns 0.
            return n % 2 == 0
                    ? (sorted.get(n / 2 - 1) + sorted.get(n / 2)) / 2.0
                    : sorted.get(n / 2);
        }
    }
}
