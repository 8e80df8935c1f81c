package garvono.smells;

import java.util.ArrayList;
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
 * Smell S8: Paragraph GO TO Usage Detector
 * 
 * Detects paragraphs that contain GO TO statements.
 * GO TO statements create unstructured control flow that violates structured programming
 * principles and makes code harder to understand and maintain.
 * 
 * Detection Criteria:
 *   - A paragraph containing at least one GO TO statement
 * 
 * Severity Classification:
 *   - CRITICAL: 5+ GO TO statements
 *   - HIGH: 3-4 GO TO statements
 *   - MEDIUM: 2 GO TO statements
 *   - LOW: 1 GO TO statement
 * 
 * Note: Simple GO TO self-loops (e.g., 100-LOOP → 100-LOOP) are still flagged
 * as they violate structured programming principles and could be refactored to
 * use PERFORM UNTIL or similar structured constructs.
 */
public class S8_ParagraphGotoDetector {

    /**
     * Identifies this smell in every finding and in the report header; S8Report reuses both
     * constants.
     */
    private static final String SMELL_ID = "S8";
    private static final String SMELL_NAME = "Paragraph GO TO Usage";
    
    // Minimum number of GO TO statements per paragraph for it to be flagged.
    private static final int GOTO_THRESHOLD = 1;
    
    private final CodePropertyGraph cpg;

    public S8_ParagraphGotoDetector(CodePropertyGraph cpg) {
        // Fails at construction rather than on the first detect() call.
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    /**
     * Detect paragraphs with GO TO statements.
     * 
     * @return report containing all detected smell instances
     */
    public S8Report detect() {
        List<SmellFinding> findings = new ArrayList<>();

        // Get all GO TO statement nodes
        List<CpgNode> gotoStatements = cpg.getNodesByType(CpgNode.NodeType.STMT_GOTO);

        System.out.println("  [S8] Found " + gotoStatements.size() + " GO TO statements");

        // Group GO TO statements by their parent paragraph
        Map<CpgNode, List<CpgNode>> paragraphToGotos = new LinkedHashMap<>();

        for (CpgNode gotoStmt : gotoStatements) {
            CpgNode parentParagraph = findParentParagraph(gotoStmt);
            // A GO TO with no direct PARAGRAPH parent is dropped here and appears in no finding.
            if (parentParagraph != null) {
                paragraphToGotos.computeIfAbsent(parentParagraph, k -> new ArrayList<>()).add(gotoStmt);
            }
        }

        // Flag paragraphs with ≥ GOTO_THRESHOLD GO TO statements
        for (Map.Entry<CpgNode, List<CpgNode>> entry : paragraphToGotos.entrySet()) {
            CpgNode paragraph = entry.getKey();
            List<CpgNode> gotos = entry.getValue();

            // With a threshold of 1 this always holds, because every list in the map has at least
            // one entry.
            if (gotos.size() >= GOTO_THRESHOLD) {
                // Get target paragraphs
                List<String> jumpTargets = getJumpTargets(gotos);

                // Calculate severity
                Severity severity = determineSeverity(gotos.size());

                // Create finding
                findings.add(createFinding(paragraph, gotos, jumpTargets, severity));
            }
        }

        // Sort findings by severity
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));

        System.out.println("  [S8] Found " + findings.size() + " paragraph(s) with GO TO statements");

        // Get total paragraphs for reporting
        int totalParagraphs = cpg.getNodesByType(CpgNode.NodeType.PARAGRAPH).size();

        return new S8Report(findings, totalParagraphs, GOTO_THRESHOLD);
    }

    /**
     * Find the parent paragraph node for a given GO TO statement.
     */
    private CpgNode findParentParagraph(CpgNode stmt) {
        // Only an immediate AST_PARENT_OF edge from a PARAGRAPH counts. Grandparents are not
        // followed.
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

    /**
     * Extract jump targets from GO TO statements.
     */
    private List<String> getJumpTargets(List<CpgNode> gotos) {
        List<String> targets = new ArrayList<>();
        
        for (CpgNode gotoStmt : gotos) {
            String targetProp = gotoStmt.getProperty("gotoTarget");
            if (targetProp != null && !targetProp.isEmpty()) {
                // Keep the first token and cut off any trailing ELSE / END-IF
                String cleanTarget = targetProp.split("\\s+")[0];
                if (cleanTarget.contains("ELSE")) {
                    cleanTarget = cleanTarget.substring(0, cleanTarget.indexOf("ELSE"));
                }
                if (cleanTarget.contains("END-IF")) {
                    cleanTarget = cleanTarget.substring(0, cleanTarget.indexOf("END-IF"));
                }
                // Targets are not deduplicated. Two GO TOs to the same paragraph list it twice.
                targets.add(cleanTarget);
            }
        }
        
        // The "UNKNOWN" fallback guarantees the description and CSV never show an empty target
        // list.
        return targets.isEmpty() ? List.of("UNKNOWN") : targets;
    }

    /**
     * Determine severity based on the number of GO TO statements.
     */
    private Severity determineSeverity(int gotoCount) {
        // For example, 3 GO TOs in one paragraph map to HIGH and 5 or more map to CRITICAL.
        if (gotoCount >= 5) return Severity.CRITICAL;
        if (gotoCount >= 3) return Severity.HIGH;
        if (gotoCount >= 2) return Severity.MEDIUM;
        return Severity.LOW;
    }

    /**
     * Create a SmellFinding for a paragraph with GO TO statements.
     */
    private SmellFinding createFinding(CpgNode paragraph, List<CpgNode> gotos, 
                                       List<String> jumpTargets, Severity severity) {
        String description = String.format(
            "Paragraph '%s' contains %d GO TO statement(s) jumping to: %s.",
            paragraph.getName(),
            gotos.size(),
            String.join(", ", jumpTargets)
        );

        String advice =
            "Replace GO TO with PERFORM calls. Consider using EVALUATE or nested IF statements.";

        // Targets are joined with '|' rather than ',' or ';', so the whole list stays one field
        // when extractDetailField splits on ';'.
        String extraDetail = String.format(
            "gotoCount=%d;jumpTargets=%s",
            gotos.size(),
            String.join("|", jumpTargets)
        );

        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(paragraph.getProgramName())
                .entityName(paragraph.getName())
                .sourceFile(paragraph.getSourceFile())
                .lineStart(paragraph.getLine())
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // INNER CLASSES
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Report container for S8 detection results.
     */
    public static final class S8Report extends SmellReport {

        private final int totalParagraphs;
        private final int gotoThreshold;

        S8Report(List<SmellFinding> findings, int totalParagraphs, int gotoThreshold) {
            super(SMELL_ID, SMELL_NAME, findings);
            this.totalParagraphs = totalParagraphs;
            this.gotoThreshold = gotoThreshold;
        }

        /**
         * Total number of PARAGRAPH nodes in the program.
         */
        @Override
        public int totalConstructsAnalyzed() {
            return totalParagraphs;
        }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : Paragraph GO TO Usage (S8)");
            lines.add("Scope         : Paragraphs containing GO TO statements");
            lines.add(String.format("GO TO threshold: >= %d per paragraph", gotoThreshold));
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            return "program,paragraph,lineStart,gotoCount,jumpTargets,severity";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            return getFindings().stream()
                    .map(f -> {
                        String gotoCount = extractDetailField(f.getExtraDetail(), "gotoCount");
                        String jumpTargets = extractDetailField(f.getExtraDetail(), "jumpTargets");
                        
                        return String.format("%s,%s,%d,%s,%s,%s",
                                csvEscape(f.getProgramName()),
                                csvEscape(f.getEntityName()),
                                f.getLineStart(),
                                gotoCount,
                                csvEscape(jumpTargets),
                                f.getSeverity().name());
                    })
                    .collect(Collectors.toList());
        }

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

        private String csvEscape(String s) {
            if (s == null) return "";
            if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }
    }
}
