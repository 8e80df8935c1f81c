package garvono.smells;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Detects Spaghetti Code: paragraphs containing 2 or more GO TO statements.
 */
public class S1_SpaghettiCode {

    /**
     * A paragraph is reported only when it holds at least this many GO TO statements, so a single
     * GO TO is never flagged.
     */
    private static final int GOTO_THRESHOLD = 2;

    private final CpgLoader cpg;

    public S1_SpaghettiCode(CpgLoader cpg) {
        this.cpg = cpg;
    }

    public List<SmellReport1> detect() {
        List<SmellReport1> findings = new ArrayList<>();

        // Get all GO TO statement nodes
        List<String> gotoNodes = cpg.getNodesByType("STMT_GOTO");

        // Group GO TO statements by their parent paragraph
        Map<String, List<String>> paraToGotos = new LinkedHashMap<>();

        // GO TO nodes whose direct AST parent is not a PARAGRAPH get a null parent and are
        // dropped, so they count toward no paragraph.
        for (String gotoId : gotoNodes) {
            String parentParagraph = findParentParagraph(gotoId);
            if (parentParagraph != null) {
                // LinkedHashMap keeps paragraphs in the order their first GO TO appears in
                // gotoNodes, which fixes the order of the findings.
                paraToGotos.computeIfAbsent(parentParagraph, k -> new ArrayList<>()).add(gotoId);
            }
        }

        // Check each paragraph for GO TO count
        for (Map.Entry<String, List<String>> entry : paraToGotos.entrySet()) {
            String paraId = entry.getKey();
            List<String> gotos = entry.getValue();

            if (gotos.size() >= GOTO_THRESHOLD) {
                String programName = cpg.attr(paraId, "program");
                String paraLabel = cpg.attr(paraId, "label");
                int paraLine = parseLineNumber(cpg.attr(paraId, "line"));
                List<String> jumpTargets = getJumpTargets(gotos);

                String detail = String.format(
                    "Paragraph '%s' contains %d GO TO statement(s) jumping to: %s. " +
                    "Replace with PERFORM for structured flow.",
                    paraLabel, gotos.size(), String.join(", ", jumpTargets)
                );

                findings.add(new SmellReport1(
                    "S1",
                    "Spaghetti Code",
                    programName,
                    paraLabel,
                    paraLine,
                    detail
                ));
            }
        }

        return findings;
    }

    /**
     * Find the parent paragraph of a GO TO statement node.
     */
    private String findParentParagraph(String gotoId) {
        // Check for AST_PARENT_OF edge going INTO this node
        for (Map<String, String> edge : cpg.getIncomingEdges(gotoId)) {
            // Only direct AST parents are checked, and the first incoming edge whose source is a
            // PARAGRAPH wins.
            if ("AST_PARENT_OF".equals(edge.get("type"))) {
                String parentId = edge.get("source");
                // Parent should be a PARAGRAPH node
                if ("PARAGRAPH".equals(cpg.attr(parentId, "type"))) {
                    return parentId;
                }
            }
        }
        return null;
    }

    /**
     * Get the jump targets of GO TO statements.
     */
    private List<String> getJumpTargets(List<String> gotoIds) {
        List<String> targets = new ArrayList<>();
        for (String gotoId : gotoIds) {
            for (Map<String, String> edge : cpg.getOutgoingEdges(gotoId)) {
                if ("CFG_GOTO".equals(edge.get("type"))) {
                    // An edge label that is present and non-empty is preferred over the target
                    // node's own label.
                    String label = edge.get("label");
                    if (label != null && !label.isEmpty()) {
                        targets.add(label);
                    } else {
                        // Try to get label from the target node
                        String targetId = edge.get("target");
                        String targetLabel = cpg.attr(targetId, "label");
                        targets.add(targetLabel);
                    }
                }
            }
        }
        // With no CFG_GOTO edges at all, the message lists "UNKNOWN" instead of ending with an
        // empty target list.
        return targets.isEmpty() ? List.of("UNKNOWN") : targets;
    }

    private int parseLineNumber(String s) {
        // A non-numeric or null line value yields -1, so a bad attribute never aborts detection.
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return -1; }
    }
}
