/*
 * For each program named in the code property graph, builds size, complexity and cohesion metrics
 * from that program's nodes and asks a SemanticAnalyzer for a responsibility breakdown, then
 * reports programs that either cross a static threshold or are flagged semantically with cohesion
 * under 0.4. detect drives the loop: computeProgramMetrics collects the program's paragraphs, data
 * items and STMT_ nodes, sums the per-paragraph branch counts from calculateParagraphComplexity,
 * and gets semantic data through performSemanticAnalysis. The resulting ProgramMetrics then passes
 * through isGodProgram, computeSeverity and createFinding. S1Report keeps the metrics of every
 * program, flagged or not, for its summary lines and CSV rows.
 */
package garvono.smells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import garvono.SemanticAnalysisResult;
import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * Detects God Program smells (S10) using structural metrics and semantic responsibility analysis.
 *
 * A program is considered a God Program smell if it exceeds ANY of the
 * following thresholds:
 *
 * Lines of code > 5000
 * Paragraph count > 50
 * Data item count > 200
 * Cyclomatic complexity > 100
 *
 * or if the semantic analysis flags it and its cohesion score is below 0.4.
 *
 * God Programs are difficult to maintain, test, and understand because they mix
 * unrelated responsibilities into a single monolithic unit.
 *
 */
public class GodProgramDetector {

    /**
     * Written into each finding and passed to the report's superclass, so findings and report
     * share one identifier.
     */
    private static final String SMELL_ID   = "S10";
    private static final String SMELL_NAME = "God Program";

    // Static detection thresholds
    private static final int THRESHOLD_LINES          = 5000;
    /**
     * All four static thresholds are strict: a value equal to the limit is not a violation, so
     * exactly 50 paragraphs passes while 51 is flagged.
     */
    private static final int THRESHOLD_PARAGRAPHS     = 50;
    private static final int THRESHOLD_DATA_ITEMS     = 200;
    private static final int THRESHOLD_CYCLO          = 100;

    /**
     * Created once in the constructor and reused for every program this detector analyzes.
     */
    private SemanticAnalyzer semanticAnalyzer;

    // Multipliers for severity gradation
    private static final int CRITICAL_MULTIPLIER = 2;
    private static final int HIGH_MULTIPLIER     = 1;

    /**
     * The graph is the only source of nodes and edges; every metric is derived by filtering its
     * nodes on program name.
     */
    private final CodePropertyGraph cpg;

    /**
     * A null graph fails at construction with a NullPointerException, so later methods never need
     * to check cpg.
     */
    public GodProgramDetector(CodePropertyGraph cpg) {
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");

        this.semanticAnalyzer = new SemanticAnalyzer();
    }

    /**
     * Runs God Program detection over all programs in the CPG.
     *
     * @return an S1Report containing all detected violations
     */
    public S1Report detect() {
        // findings holds only flagged programs, while allMetrics holds one entry per program so
        // the report can average and export all of them.
        List<SmellFinding> findings = new ArrayList<>();
        List<ProgramMetrics> allMetrics = new ArrayList<>();

        // The size of this set becomes the report's totalPrograms, the denominator for the
        // violation percentage.
        Set<String> programNames = cpg.getProgramNames();
        System.out.println("  [S1] Analyzing " + programNames.size() + " program(s)");

        for (String programName : programNames) {
            ProgramMetrics metrics = computeProgramMetrics(programName);
            allMetrics.add(metrics);

            // Metrics are computed for every program before the check, so semantic analysis and
            // its console output run even for programs that end up unflagged.
            if (isGodProgram(metrics)) {
                Severity severity = computeSeverity(metrics);
                findings.add(createFinding(metrics, severity));
                System.out.printf("  [S1] God Program detected: %s (lines=%d, paragraphs=%d, dataItems=%d, CC=%d)%n",
                    programName, metrics.totalLines, metrics.paragraphCount,
                    metrics.dataItemCount, metrics.cyclomaticComplexity);
            }
        }

        // Sort findings by severity order
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));

        // Findings have been ordered by ascending Severity ordinal; List.sort is stable, so
        // programs with equal severity keep the iteration order of programNames.
        System.out.printf("  [S1] Found %d God Program violation(s)%n", findings.size());
        return new S1Report(findings, allMetrics, programNames.size());
    }

    // ── Metric computation ───────────────────────────────────────────────────

    /**
     * Computes metrics for a single program.
     */
    private ProgramMetrics computeProgramMetrics(String programName) {
        // Extract all relevant nodes for this program
        List<CpgNode> paragraphs = cpg.getNodesByType(
            CpgNode.NodeType.PARAGRAPH).stream()
            .filter(n -> programName.equals(n.getProgramName()))
            .collect(Collectors.toList());

        // Data items are matched by node type and program name only, so all DATA_ITEM nodes of the
        // program count, whatever their level.
        List<CpgNode> dataItems = cpg.getNodesByType(
            CpgNode.NodeType.DATA_ITEM).stream()
            .filter(n -> programName.equals(n.getProgramName()))
            .collect(Collectors.toList());

        // Statements are recognised by an enum name starting with STMT_, which picks up every
        // statement kind without listing them.
        List<CpgNode> statements = new ArrayList<>();
        for (CpgNode node : cpg.getAllNodes()) {
            if (programName.equals(node.getProgramName()) &&
                node.getType().name().startsWith("STMT_")) {
                statements.add(node);
            }
        }

        // Compute total lines (approximate from node line numbers)
        int minLine = Integer.MAX_VALUE;
        int maxLine = Integer.MIN_VALUE;
        for (CpgNode node : cpg.getAllNodes()) {
            if (programName.equals(node.getProgramName())) {
                int line = node.getLine();
                if (line > 0) {
                    minLine = Math.min(minLine, line);
                    maxLine = Math.max(maxLine, line);
                }
            }
        }
        // With no positioned node, min and max keep their sentinel values and the line count falls
        // back to 0 rather than overflowing.
        int totalLines = (minLine == Integer.MAX_VALUE || maxLine == Integer.MIN_VALUE)
            ? 0 : (maxLine - minLine + 1);

        // Compute cyclomatic complexity (sum per paragraph)
        int totalCyclomaticComplexity = 0;
        // Each paragraph contributes at least 1, so a program with 101 paragraphs exceeds the
        // complexity threshold even without branches.
        for (CpgNode para : paragraphs) {
            totalCyclomaticComplexity += calculateParagraphComplexity(para);
        }

        // Compute responsibility distribution and cohesion using semantic analysis
        SemanticAnalysisResult semanticResult = performSemanticAnalysis(programName, paragraphs, dataItems, statements);
        // The keys of this map are the responsibility names used later in severity, description,
        // extraDetail and CSV output; its size decides MEDIUM severity.
        Map<String, Integer> responsibilityMix = semanticResult.getResponsibilityMix();
        double cohesionScore = semanticResult.getCohesionScore();

        // Console trace of the semantic result for each program, printed whether or not the
        // program is later flagged.
        System.out.println("  [S1] Semantic analysis for " + programName + ":");
        System.out.println("    Primary responsibility: " + semanticResult.getPrimaryResponsibility());
        System.out.println("    Responsibilities: " + String.join(", ", semanticResult.getResponsibilities()));
        System.out.println("    Cohesion score: " + String.format("%.2f", semanticResult.getCohesionScore()));
        System.out.println("    Is God Program (semantic): " + semanticResult.getIsGodProgram());
        System.out.println("    Confidence: " + String.format("%.2f", semanticResult.getConfidence()));

        // Statement count is carried only for reporting; no threshold or severity rule reads it.
        return new ProgramMetrics(programName, totalLines, paragraphs.size(),
            dataItems.size(), statements.size(), totalCyclomaticComplexity,
            responsibilityMix, cohesionScore,
            semanticResult.getPrimaryResponsibility(),
            semanticResult.getIsGodProgram(),
            semanticResult.getExplanation());
    }

    /**
     * Runs the SemanticAnalyzer on sampled paragraph names, data names and statements.
     */
    private SemanticAnalysisResult performSemanticAnalysis(String programName,
                                                       List<CpgNode> paragraphs,
                                                       List<CpgNode> dataItems,
                                                       List<CpgNode> statements) {
        
        // Prepare paragraph names (limit to 30)
        List<String> paragraphNames = paragraphs.stream()
            .map(CpgNode::getName)
            .limit(30)
            .collect(Collectors.toList());
        
        // Prepare data item names (limit to 30)
        List<String> dataNames = dataItems.stream()
            .map(CpgNode::getName)
            .limit(30)
            .collect(Collectors.toList());
        
        // Prepare sample statements (limit to 20)
        List<String> sampleStatements = statements.stream()
            .limit(20)
            .map(stmt -> {
                // Removing the STMT_ prefix gives short labels such as IF or MOVE for the
                // analyzer's prompt text.
                String type = stmt.getType().name().replace("STMT_", "");
                // Add useful details based on node type
                String source = stmt.getProperty("moveSource");
                // A MOVE-style summary is produced only when both source and destinations are
                // present; otherwise the file name is tried, then the bare type.
                String dests = stmt.getProperty("moveDests");
                if (source != null && dests != null) {
                    return type + ": MOVE " + source + " TO " + dests;
                }
                // getProperty is called twice for the same key, once for the test and once for the
                // value.
                if (stmt.getProperty("fileName") != null) {
                    return type + ": " + stmt.getProperty("fileName");
                }
                return type;
            })
            .filter(s -> s != null && !s.isEmpty())
            .collect(Collectors.toList());
        
        // The sampled lists cap input at 30 paragraph names, 30 data names and 20 statements,
        // taken in list order, so large programs are represented only by their first nodes.
        return semanticAnalyzer.analyze(programName, paragraphNames, dataNames, sampleStatements);
    }

    /**
     * Calculates McCabe cyclomatic complexity for a single paragraph.
     */
    private int calculateParagraphComplexity(CpgNode paragraph) {
        // Count predicate nodes and CFG branches
        List<CpgNode> statements = cpg.outgoingEdgesOf(paragraph).stream()
            .filter(e -> e.getType() == CpgEdge.EdgeType.AST_PARENT_OF)
            .map(e -> e.getTarget())
            .collect(Collectors.toList());

        // Only direct AST children of the paragraph are inspected, so decisions nested inside
        // another statement's subtree are not counted.
        int branchCount = 0;
        for (CpgNode stmt : statements) {
            String type = stmt.getType().name();
            // Matching is by substring of the type name, so any type containing IF or EVALUATE
            // adds one decision point.
            if (type.contains("IF") || type.contains("EVALUATE")) {
                branchCount++;
            } else if (type.contains("PERFORM")) {
                String target = stmt.getProperty("performTarget");
                // A PERFORM with a named target adds nothing; one with a null or blank target is
                // counted as a branch.
                if (target == null || target.isBlank()) {
                    branchCount++;
                }
            }
        }
        // McCabe's formula with one entry path: a paragraph with two IF children and one
        // untargeted PERFORM scores 1 + 3 = 4.
        return 1 + branchCount;
    }

    /**
     * Estimates cohesion based on data-sharing patterns among paragraphs.
     * Higher cohesion means paragraphs share more data items.
     */
    private double calculateCohesionScore(List<CpgNode> paragraphs, List<CpgNode> statements) {
        // Zero or one paragraph has no pairs to compare and is treated as fully cohesive.
        if (paragraphs.size() <= 1) return 1.0;

        // Map each paragraph to the set of data items they access
        Map<CpgNode, Set<String>> paragraphDataRefs = new HashMap<>();
        for (CpgNode para : paragraphs) {
            Set<String> refs = new HashSet<>();
            // Get all statements within this paragraph
            List<CpgNode> paraStatements = cpg.outgoingEdgesOf(para).stream()
                .filter(e -> e.getType() == CpgEdge.EdgeType.AST_PARENT_OF)
                .map(e -> e.getTarget())
                .collect(Collectors.toList());

            // Data items reached by data-flow edges in either direction are collected, so reads
            // and writes both count as references.
            for (CpgNode stmt : paraStatements) {
                // Find DATA_ITEM nodes that this statement reads/writes
                for (CpgEdge edge : cpg.outgoingEdgesOf(stmt)) {
                    if (edge.isDataFlow()) {
                        if (edge.getTarget().getType() == CpgNode.NodeType.DATA_ITEM) {
                            refs.add(edge.getTarget().getName());
                        }
                    }
                }
                for (CpgEdge edge : cpg.incomingEdgesOf(stmt)) {
                    if (edge.isDataFlow()) {
                        if (edge.getSource().getType() == CpgNode.NodeType.DATA_ITEM) {
                            refs.add(edge.getSource().getName());
                        }
                    }
                }
            }
            // References are stored by data item name, so two nodes with the same name count as
            // one shared item.
            paragraphDataRefs.put(para, refs);
        }

        // Calculate average Jaccard similarity between paragraph pairs
        List<CpgNode> paraList = new ArrayList<>(paragraphs);
        double totalSimilarity = 0.0;
        int pairCount = 0;

        // Every unordered pair is compared once: n paragraphs give n(n-1)/2 pairs, e.g. 4
        // paragraphs give 6.
        for (int i = 0; i < paraList.size(); i++) {
            for (int j = i + 1; j < paraList.size(); j++) {
                Set<String> refs1 = paragraphDataRefs.get(paraList.get(i));
                Set<String> refs2 = paragraphDataRefs.get(paraList.get(j));

                // Two paragraphs touching no data count as identical (1.0), one empty and one not
                // as unrelated (0.0).
                if (refs1.isEmpty() && refs2.isEmpty()) {
                    totalSimilarity += 1.0; // Both empty = similar
                } else if (!refs1.isEmpty() && !refs2.isEmpty()) {
                    Set<String> intersection = new HashSet<>(refs1);
                    intersection.retainAll(refs2);
                    Set<String> union = new HashSet<>(refs1);
                    union.addAll(refs2);
                    // Jaccard index: refs {A,B,C} and {B,C,D} share 2 of 4 names, adding 0.5.
                    totalSimilarity += (double) intersection.size() / union.size();
                } else {
                    totalSimilarity += 0.0; // One empty = dissimilar
                }
                pairCount++;
            }
        }

        // The result is the mean pair similarity, within 0.0 to 1.0; the 1.0 fallback covers an
        // empty pair count.
        return pairCount > 0 ? (totalSimilarity / pairCount) : 1.0;
    }

    /**
     * Determines if a program meets the God Program criteria.
     * Considers semantic analysis results as well as static metrics.
     */
    private boolean isGodProgram(ProgramMetrics m) {
        // The static check is an OR, so any one metric over its limit is enough by itself.
        boolean exceedsStaticThreshold = m.totalLines > THRESHOLD_LINES ||
                                        m.paragraphCount > THRESHOLD_PARAGRAPHS ||
                                        m.dataItemCount > THRESHOLD_DATA_ITEMS ||
                                        m.cyclomaticComplexity > THRESHOLD_CYCLO;

        // Semantic threshold
        if (m.isGodProgramBySemantics && m.cohesionScore < 0.4) {
            // The semantic path needs both the analyzer's flag and cohesion below 0.4; a flagged
            // program with cohesion 0.4 or higher must pass a static threshold instead.
            return true; // Flag as God Program regardless of static metrics
        }

        // Fall back to static metrics if semantic analysis does not flag it
        if (exceedsStaticThreshold) {
            return true;
        }

        return false;
    }

    /**
     * Determines severity score.
     * Semantic analysis can raise severity if cohesion is very low.
     */
    private Severity computeSeverity(ProgramMetrics m) {
        // Semantic cohesion boosts severity
        if (m.isGodProgramBySemantics && m.cohesionScore < 0.2) {
            // Semantic severity wins over metrics: a flagged program with cohesion 0.15 is
            // CRITICAL even if every static metric is small.
            return Severity.CRITICAL;
        }
        // Flagged programs with cohesion from 0.2 up to below 0.4 are HIGH; those at 0.4 or above
        // fall through to the metric rules.
        if (m.isGodProgramBySemantics && m.cohesionScore < 0.4) {
            return Severity.HIGH;
        }

        // Fall back to metric-based severity
        int criticalCount = 0;
        int highCount = 0;

        // A metric over twice its threshold counts as critical, e.g. more than 10000 lines; over
        // the threshold alone counts as high. Cyclomatic complexity is not part of this gradation.
        if (m.totalLines > THRESHOLD_LINES * CRITICAL_MULTIPLIER) criticalCount++;
        else if (m.totalLines > THRESHOLD_LINES) highCount++;

        if (m.paragraphCount > THRESHOLD_PARAGRAPHS * CRITICAL_MULTIPLIER) criticalCount++;
        else if (m.paragraphCount > THRESHOLD_PARAGRAPHS) highCount++;

        if (m.dataItemCount > THRESHOLD_DATA_ITEMS * CRITICAL_MULTIPLIER) criticalCount++;
        else if (m.dataItemCount > THRESHOLD_DATA_ITEMS) highCount++;

        // Any critical metric gives CRITICAL before high metrics are considered; with neither,
        // more than five responsibilities gives MEDIUM and anything else LOW.
        if (criticalCount > 0) return Severity.CRITICAL;
        if (highCount > 0) return Severity.HIGH;
        if (m.responsibilityMix.size() > 5) return Severity.MEDIUM;
        return Severity.LOW;
    }

    /**
     * Creates a finding for a God Program.
     */
    private SmellFinding createFinding(ProgramMetrics m, Severity severity) {
        // The description lists only the exceeded static thresholds; the analyzer's explanation is
        // appended after it.
        String description = buildDescription(m);
        String advice = buildAdvice(m);

        // Add semantic analysis explanation to description
        String enhancedDescription = description + " " + m.semanticExplanation;

        // extraDetail is a semicolon-separated key=value string; responsibility names inside it
        // are joined with commas, so that last value may itself contain commas.
        String extraDetail = String.format(
            "totalLines=%d;paragraphCount=%d;dataItemCount=%d;" +
            "stmtCount=%d;CC=%d;cohesion=%.2f;" +
            "isGodProgramBySemantics=%b;primaryResponsibility=%s;responsibilities=%s",
            m.totalLines, m.paragraphCount, m.dataItemCount,
            m.statementCount, m.cyclomaticComplexity, m.cohesionScore,
            m.isGodProgramBySemantics, m.primaryResponsibility,
            String.join(",", m.responsibilityMix.keySet())
        );

        return new SmellFinding.Builder()
            .smellId(SMELL_ID)
            .smellName(SMELL_NAME)
            .programName(m.programName)
            .entityName(m.programName)
            .sourceFile(null)
            .lineStart(1)
            .severity(severity)
            .description(enhancedDescription)
            .refactoringAdvice(advice)
            .extraDetail(extraDetail)
            .build();
    }

    /**
     * Each threshold is checked again here, so the text names exactly the metrics that are over
     * their limits.
     */
    private String buildDescription(ProgramMetrics m) {
        List<String> violations = new ArrayList<>();

        if (m.totalLines > THRESHOLD_LINES) {
            violations.add(String.format("%d lines (threshold: %d)", m.totalLines, THRESHOLD_LINES));
        }
        if (m.paragraphCount > THRESHOLD_PARAGRAPHS) {
            violations.add(String.format("%d paragraphs (threshold: %d)", m.paragraphCount, THRESHOLD_PARAGRAPHS));
        }
        if (m.dataItemCount > THRESHOLD_DATA_ITEMS) {
            violations.add(String.format("%d data items (threshold: %d)", m.dataItemCount, THRESHOLD_DATA_ITEMS));
        }
        if (m.cyclomaticComplexity > THRESHOLD_CYCLO) {
            violations.add(String.format("CC=%d (threshold: %d)", m.cyclomaticComplexity, THRESHOLD_CYCLO));
        }

        // When a program was flagged only by semantics, the violation list is empty and that part
        // of the sentence is blank.
        return String.format(
            "Program '%s' exhibits God Program characteristics: %s. " +
            "Cohesion score: %.2f (low values indicate mixed responsibilities). " +
            "Responsibilities: %s",
            m.programName,
            String.join("; ", violations),
            m.cohesionScore,
            String.join(", ", m.responsibilityMix.keySet())
        );
    }

    /**
     * The advice is the same fixed text for every program; it reads no field of the metrics.
     */
    private String buildAdvice(ProgramMetrics m) {
        StringBuilder sb = new StringBuilder();
        sb.append("Refactoring recommendations for God Program:\n");
        sb.append("  1. Apply 'Extract Program' - Split into multiple smaller programs by responsibility\n");
        sb.append("  2. Identify cohesive groups of paragraphs (based on data sharing) and extract to subprograms\n");
        sb.append("  3. Use COPYBOOKS for shared data structures\n");
        sb.append("  4. Consider using CALL to delegate specific responsibilities\n");
        sb.append("  5. Aim for programs with < 1000 lines, < 20 paragraphs, CC < 20\n");
        sb.append("Reference: Fowler's 'God Class' refactoring (Chapter 6, 1999) adapted for COBOL");
        return sb.toString();
    }

    // ── Supporting classes ──────────────────────────────────────────────────

    /** Immutable container for program-level metrics. */
    public static final class ProgramMetrics {
        /**
         * Fields are public and final; the record is built once per program in
         * computeProgramMetrics and only read afterwards.
         */
        public final String programName;
        public final int totalLines;
        public final int paragraphCount;
        public final int dataItemCount;
        public final int statementCount;
        public final int cyclomaticComplexity;
        /**
         * Insertion order of keys depends on the map the analyzer returns, which in turn fixes the
         * order of names in descriptions and CSV.
         */
        public final Map<String, Integer> responsibilityMix;  // responsibility -> count
        public final double cohesionScore;
        public final String primaryResponsibility;
        public final boolean isGodProgramBySemantics;
        public final String semanticExplanation;

        ProgramMetrics(String programName, int totalLines, int paragraphCount,
                   int dataItemCount, int statementCount, int cyclomaticComplexity,
                   Map<String, Integer> responsibilityMix, double cohesionScore,
                   String primaryResponsibility, boolean isGodProgramBySemantics,
                   String semanticExplanation) {
            this.programName = programName;
            this.totalLines = totalLines;
            this.paragraphCount = paragraphCount;
            this.dataItemCount = dataItemCount;
            this.statementCount = statementCount;
            this.cyclomaticComplexity = cyclomaticComplexity;
            // Collections.unmodifiableMap returns a read-only view over the given map, not a copy,
            // and throws on a null map.
            this.responsibilityMix = Collections.unmodifiableMap(responsibilityMix);
            this.cohesionScore = cohesionScore;
            this.primaryResponsibility = primaryResponsibility;
            this.isGodProgramBySemantics = isGodProgramBySemantics;
            this.semanticExplanation = semanticExplanation;
        }
    }

    /** Typed report for S1: stores program metrics alongside findings. */
    public static final class S1Report extends SmellReport {

        /**
         * Holds every analyzed program's metrics, not only the flagged ones.
         */
        private final List<ProgramMetrics> allMetrics;
        private final int totalPrograms;

        S1Report(List<SmellFinding> findings, List<ProgramMetrics> allMetrics,
                 int totalPrograms) {
            super(SMELL_ID, SMELL_NAME, findings);
            // The list is copied before wrapping, so later changes to the caller's list do not
            // reach the report.
            this.allMetrics = Collections.unmodifiableList(new ArrayList<>(allMetrics));
            this.totalPrograms = totalPrograms;
        }

        @Override
        public int totalConstructsAnalyzed() {
            // Programs, not paragraphs or statements, are the constructs counted for this smell.
            return totalPrograms;
        }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : God Program (S1)");
            lines.add("Scope         : Entire COBOL programs");
            lines.add("Detection     : Hybrid (static metrics + LLM semantic analysis)");
            lines.add("Reference     : Fowler: God Class (procedural adaptation)");
            // The percentage guards against zero programs; 3 findings among 12 programs prints
            // 25.0%.
            lines.add(String.format("Programs      : %d total, %d violations (%.1f%%)",
                totalPrograms, totalFindings(),
                totalPrograms > 0 ? (double) totalFindings() / totalPrograms * 100.0 : 0.0));
            
            if (!allMetrics.isEmpty()) {
                // Counts the analyzer's flag alone, regardless of cohesion, so it can exceed the
                // number of semantic findings.
                long semanticallyFlagged = allMetrics.stream()
                    .filter(m -> m.isGodProgramBySemantics)
                    .count();
                lines.add(String.format("  LLM flagged  : %d programs", semanticallyFlagged));
                
                // Averages cohesion over all programs, flagged or not; orElse covers the empty
                // case, which the isEmpty check above already excludes.
                double avgCohesion = allMetrics.stream()
                    .mapToDouble(m -> m.cohesionScore)
                    .average()
                    .orElse(0.0);
                lines.add(String.format("  Avg cohesion : %.2f", avgCohesion));
            }
            
            lines.add("Note: God Programs are difficult to maintain, test, and understand.");
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            // Column order here must match the format arguments in toMetricsCsvRows.
            return "program,totalLines,paragraphCount,dataItemCount,stmtCount,cyclomaticComplexity,cohesionScore,responsibilities";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            // Locale.ROOT keeps a dot as decimal separator so the cohesion value never adds an
            // extra comma; responsibilities are joined with a pipe to stay in one column.
            return allMetrics.stream()
                .map(m -> String.format(Locale.ROOT, "%s,%d,%d,%d,%d,%d,%.2f,%s",
                    csvEscape(m.programName),
                    m.totalLines,
                    m.paragraphCount,
                    m.dataItemCount,
                    m.statementCount,
                    m.cyclomaticComplexity,
                    m.cohesionScore,
                    String.join("|", m.responsibilityMix.keySet())))
                .collect(Collectors.toList());
        }

        /**
         * Null becomes an empty field; a value with a comma or quote is wrapped in quotes with
         * inner quotes doubled, so a"b becomes "a""b".
         */
        private String csvEscape(String s) {
            if (s == null) return "";
            if (s.contains(",") || s.contains("\"")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }
    }
}
