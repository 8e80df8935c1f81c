package garvono.smells;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * Implements smell S2 – Dead Paragraph.
 *
 * <h2>Algorithm</h2>
 * <ol>
 *   <li>For each program in the {@link CodePropertyGraph}:
 *     <ol>
 *       <li>Retrieve all PARAGRAPH nodes.</li>
 *       <li>Locate the entry-point paragraph ({@code entryParagraph = true}),
 *           falling back to the first paragraph by line.</li>
 *       <li>BFS reachability: starting from the entry paragraph, traverse
 *           control-flow edges leaving each paragraph and its child statements
 *           to discover all reachable paragraphs.</li>
 *       <li>Any paragraph in the program's paragraph list that is <em>not</em>
 *           reachable from the entry point and not itself the entry point is “dead”.</li>
 *     </ol>
 *   </li>
 *   <li>Compute per-paragraph metrics:
 *       <ul>
 *         <li>{@code lineCount} – number of source lines spanned by the dead paragraph.</li>
 *         <li>{@code statementCount} – number of statement children.</li>
 *         <li>{@code severity} – LOW / MEDIUM / HIGH / CRITICAL based on
 *             {@code lineCount} thresholds ({@value #LINES_MEDIUM} / {@value #LINES_HIGH} / {@value #LINES_CRITICAL}).</li>
 *       </ul>
 *   </li>
 *   <li>Build and return an {@link S2Report}.</li>
 * </ol>
 *
 * <h2>Traceability</h2>
 * <p>Every finding captures:</p>
 * <ul>
 *   <li>Program name</li>
 *   <li>Paragraph name</li>
 *   <li>COBOL line range (lineStart–lineEnd)</li>
 *   <li>Source file name</li>
 * </ul>
 */
public class S2_DeadParagraphDetector {

    /**
     * The same id and name go into every finding and into the report header, so these must stay in
     * step.
     */
    private static final String SMELL_ID   = "S2";
    private static final String SMELL_NAME = "Dead Paragraph";

    /** Paragraphs spanning at least this many lines are HIGH severity. */
    private static final int LINES_HIGH     = 20;
    /** Paragraphs spanning at least this many lines are CRITICAL severity. */
    private static final int LINES_CRITICAL = 50;
    /** Paragraphs spanning at least this many lines are MEDIUM severity. */
    private static final int LINES_MEDIUM   = 10;

    private final CodePropertyGraph cpg;

    public S2_DeadParagraphDetector(CodePropertyGraph cpg) {
        // Fails at construction instead of on the first graph lookup inside detect().
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Public API
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Runs detection for all programs in the CPG.
     *
     * @return a fully populated {@link S2Report}
     */
    public S2Report detect() {
        List<SmellFinding> findings = new ArrayList<>();
        List<DeadParagraphMetrics> allMetrics = new ArrayList<>();

        // Get all unique program names
        Set<String> programNames = cpg.getProgramNames();
        int totalParagraphs = 0;

        for (String programName : programNames) {
            System.out.println("  [S2] Analyzing program: " + programName);

            // Get all paragraphs for this program
            List<CpgNode> allParagraphs = cpg.getNodesByType(CpgNode.NodeType.PARAGRAPH)
                    .stream()
                    .filter(p -> programName.equals(p.getProgramName()))
                    .collect(Collectors.toList());

            // Counts every paragraph, including entry and reachable ones, because this total is
            // the denominator of the dead percentage in the summary.
            totalParagraphs += allParagraphs.size();

            // Get reachable paragraphs using BFS
            Set<CpgNode> reachable = findReachableParagraphs(programName);
            
            System.out.println("    Total paragraphs: " + allParagraphs.size());
            System.out.println("    Reachable paragraphs: " + reachable.size());

            // Find dead paragraphs (not reachable and not entry paragraph)
            for (CpgNode paragraph : allParagraphs) {
                // Any paragraph marked as entry is exempt, not only the one the search started
                // from. When several are marked, only the lowest-line one seeds the search.
                boolean isEntry = "true".equals(paragraph.getProperty("entryParagraph"));
                boolean isReachable = reachable.contains(paragraph);

                if (!isEntry && !isReachable) {
                    // Dead paragraph found!
                    DeadParagraphMetrics metrics = computeMetrics(paragraph);
                    allMetrics.add(metrics);

                    Severity severity = determineSeverity(metrics.lineCount);
                    findings.add(createFinding(paragraph, metrics, severity));

                    System.out.println("    Dead paragraph: " + paragraph.getName() + 
                        " (lines: " + metrics.lineCount + ", severity: " + severity + ")");
                }
            }
        }

        // Sort by severity ordinal
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));

        System.out.println("  [S2] Found " + findings.size() + " dead paragraph(s)");

        return new S2Report(findings, allMetrics, totalParagraphs);
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Private helpers
    // ─────────────────────────────────────────────────────────────────────────

    private Set<CpgNode> findReachableParagraphs(String programName) {
        Set<CpgNode> reachable = new LinkedHashSet<>();
        Queue<CpgNode> queue = new ArrayDeque<>();

        // Find entry point
        CpgNode entryParagraph = findEntryParagraph(programName);
        // Null means the program has no PARAGRAPH nodes, so an empty set is returned and nothing
        // is marked dead.
        if (entryParagraph == null) {
            // The program has no paragraphs
            System.out.println("    [S2] Warning: No entry paragraph found");
            return reachable;
        }

        queue.add(entryParagraph);
        // Nodes are marked reachable before being queued, so each paragraph is queued at most once
        // and PERFORM or GO TO cycles terminate.
        reachable.add(entryParagraph);

        // BFS traversal
        while (!queue.isEmpty()) {
            CpgNode current = queue.poll();

            for (CpgEdge edge : cpg.outgoingEdgesOf(current)) {
                // Control-flow edges leaving the paragraph itself
                if (edge.isControlFlow()) {
                    CpgNode target = edge.getTarget();
                    // Only paragraph targets are followed. Control flow that lands on a statement
                    // rather than a paragraph does not extend reachability.
                    if (target.getType() == CpgNode.NodeType.PARAGRAPH) {
                        if (!reachable.contains(target)) {
                            reachable.add(target);
                            queue.add(target);
                        }
                    }
                }
            }

            // Only statements that are direct AST children of the paragraph are inspected. Control
            // flow from more deeply nested statements is not followed.
            for (CpgEdge edge : cpg.outgoingEdgesOf(current)) {
                // Also consider edges from child statements
                if (edge.getType() == CpgEdge.EdgeType.AST_PARENT_OF) {
                    CpgNode stmt = edge.getTarget();
                    // Check outgoing edges from the statement
                    for (CpgEdge stmtEdge : cpg.outgoingEdgesOf(stmt)) {
                        if (stmtEdge.isControlFlow()) {
                            CpgNode target = stmtEdge.getTarget();
                            if (target.getType() == CpgNode.NodeType.PARAGRAPH) {
                                if (!reachable.contains(target)) {
                                    reachable.add(target);
                                    queue.add(target);
                                }
                            }
                        }
                    }
                }
            }
        }

        return reachable;
    }

    private CpgNode findEntryParagraph(String programName) {
        // Sorting by line decides which marked entry wins when several exist, and makes the
        // fallback the paragraph that appears first in the source.
        List<CpgNode> paragraphs = cpg.getNodesByType(CpgNode.NodeType.PARAGRAPH)
                .stream()
                .filter(p -> programName.equals(p.getProgramName()))
                .sorted(Comparator.comparingInt(CpgNode::getLine))
                .collect(Collectors.toList());

        // Look for entryParagraph=true property
        for (CpgNode para : paragraphs) {
            if ("true".equals(para.getProperty("entryParagraph"))) {
                return para;
            }
        }

        // Fallback: return first paragraph
        return paragraphs.isEmpty() ? null : paragraphs.get(0);
    }

    private DeadParagraphMetrics computeMetrics(CpgNode paragraph) {
        int lineStart = paragraph.getLine();
        // A missing or unparsable lineEnd falls back to lineStart, which makes the paragraph
        // exactly one line long.
        int lineEnd = parseIntProperty(paragraph, "lineEnd", lineStart);
        // Inclusive span: lines 100 to 112 give 13 lines (MEDIUM). The floor of 1 also covers a
        // lineEnd that lies before lineStart.
        int lineCount = Math.max(1, lineEnd - lineStart + 1);

        // Count child statements
        int statementCount = 0;
        // Every direct AST child counts as a statement, whatever its node type.
        for (CpgEdge edge : cpg.outgoingEdgesOf(paragraph)) {
            if (edge.getType() == CpgEdge.EdgeType.AST_PARENT_OF) {
                statementCount++;
            }
        }

        return new DeadParagraphMetrics(
                paragraph.getProgramName(),
                paragraph.getName(),
                lineStart,
                lineEnd,
                lineCount,
                statementCount,
                paragraph.getSourceFile());
    }

    private Severity determineSeverity(int lineCount) {
        if (lineCount >= LINES_CRITICAL) {
            return Severity.CRITICAL;
        }
        if (lineCount >= LINES_HIGH) {
            return Severity.HIGH;
        }
        if (lineCount >= LINES_MEDIUM) {
            return Severity.MEDIUM;
        }
        return Severity.LOW;
    }

    private SmellFinding createFinding(CpgNode paragraph, DeadParagraphMetrics m, Severity severity) {
        String description = String.format(
                "Paragraph '%s' (lines %d-%d, %d lines, %d statements) is never invoked. " +
                "No PERFORM or GO TO statement references this paragraph.",
                m.paragraphName, m.lineStart, m.lineEnd, m.lineCount, m.statementCount);

        String advice = String.format(
                "Remove paragraph '%s' as it is dead code. " +
                "If needed, add a PERFORM call from the main flow.",
                m.paragraphName);

        // toMetricsCsvRows parses this key=value;key=value string back through extractDetailField,
        // so renaming a key empties the matching CSV column.
        String extraDetail = String.format(
                "lineCount=%d;statementCount=%d;lineStart=%d;lineEnd=%d",
                m.lineCount, m.statementCount, m.lineStart, m.lineEnd);

        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(m.programName)
                .entityName(m.paragraphName)
                .sourceFile(m.sourceFile)
                .lineStart(m.lineStart)
                .lineEnd(m.lineEnd)
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }

    private int parseIntProperty(CpgNode node, String key, int defaultVal) {
        String val = node.getProperty(key);
        if (val == null) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            return defaultVal;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Inner class: per-paragraph metrics (S2-specific)
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Per-paragraph metrics captured during S2 detection.
     */
    public static final class DeadParagraphMetrics {
        public final String programName;
        public final String paragraphName;
        public final int    lineStart;
        public final int    lineEnd;
        public final int    lineCount;
        public final int    statementCount;
        public final String sourceFile;

        DeadParagraphMetrics(String programName, String paragraphName,
                             int lineStart, int lineEnd, int lineCount,
                             int statementCount, String sourceFile) {
            this.programName    = programName;
            this.paragraphName  = paragraphName;
            this.lineStart      = lineStart;
            this.lineEnd        = lineEnd;
            this.lineCount      = lineCount;
            this.statementCount = statementCount;
            this.sourceFile     = sourceFile;
        }
    }

    // ─────────────────────────────────────────────────────────────────────────
    // Inner class: S2 report
    // ─────────────────────────────────────────────────────────────────────────

    /**
     * Aggregated report for smell S2 (Dead Paragraph).
     */
    public static final class S2Report extends SmellReport {

        private final List<DeadParagraphMetrics> allMetrics;
        private final int totalParagraphs;

        S2Report(List<SmellFinding> findings,
                 List<DeadParagraphMetrics> allMetrics,
                 int totalParagraphs) {
            super(SMELL_ID, SMELL_NAME, findings);
            // The report keeps its own unmodifiable copy, so later changes to the caller's list do
            // not alter it.
            this.allMetrics = Collections.unmodifiableList(new ArrayList<>(allMetrics));
            this.totalParagraphs = totalParagraphs;
        }

        @Override
        public int totalConstructsAnalyzed() { return totalParagraphs; }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : Dead Paragraph (S2)");
            lines.add("Scope         : Unreachable paragraphs (never invoked)");
            lines.add("Reference     : Fowler: Dead Code (1999)");
            // The ternary avoids dividing by zero when no paragraphs exist. For example, 40 total
            // and 6 dead prints 15.0%.
            lines.add(String.format("Paragraphs    : %d total, %d dead (%.1f%%)",
                    totalParagraphs, totalFindings(),
                    totalParagraphs > 0 ? (double)totalFindings() / totalParagraphs * 100 : 0));
            
            // An empty IntSummaryStatistics reports min and max as Integer.MAX_VALUE and
            // MIN_VALUE, so the line is printed only when there are metrics.
            if (!allMetrics.isEmpty()) {
                IntSummaryStatistics lineStats = allMetrics.stream()
                        .mapToInt(m -> m.lineCount).summaryStatistics();
                lines.add(String.format("  Dead lines   : min=%d, max=%d, avg=%.1f",
                        lineStats.getMin(), lineStats.getMax(), lineStats.getAverage()));
            }
            lines.add("Note: Dead paragraphs waste space and confuse maintainers.");
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            return "program,paragraph,lineStart,lineEnd,lineCount,statementCount,severity";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            return getFindings().stream().map(f -> {
                // Counts are read back from extraDetail as strings and become empty columns when
                // the key is absent. Line bounds come straight from the finding.
                String lineCount = extractDetailField(f.getExtraDetail(), "lineCount");
                String statementCount = extractDetailField(f.getExtraDetail(), "statementCount");
                return String.format("%s,%s,%d,%d,%s,%s,%s",
                        csvEscape(f.getProgramName()), csvEscape(f.getEntityName()),
                        f.getLineStart(), f.getLineEnd(),
                        lineCount, statementCount,
                        f.getSeverity().name());
            }).collect(Collectors.toList());
        }

        private String extractDetailField(String extraDetail, String key) {
            if (extraDetail == null) return "";
            for (String pair : extraDetail.split(";")) {
                // The split limit of 2 keeps any '=' inside a value as part of that value.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals(key)) return kv[1].trim();
            }
            return "";
        }

        private String csvEscape(String s) {
            if (s == null) return "";
            // Fields that contain a comma, quote or newline are wrapped in quotes, and embedded
            // quotes are doubled in the usual CSV style.
            if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }
    }
}
