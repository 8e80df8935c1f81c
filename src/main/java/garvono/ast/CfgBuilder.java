package garvono.ast;

import java.util.List;
import java.util.Map;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * Second pass: builds Control Flow Graph (CFG) edges.
 *
 * Resolves:
 *   PERFORM <para>          → CFG_PERFORM edge from PERFORM stmt to target paragraph
 *   PERFORM <para> THRU <para> → CFG_PERFORM edge to start, plus THRU range recorded
 *   GO TO <target>          → CFG_GOTO edge from GO TO stmt to target paragraph
 *   Paragraph fall-through  → CFG_FALL_THROUGH already added by CpgBuilderVisitor
 *
 * Must run AFTER CpgBuilderVisitor has populated paragraphMap.
 */
public class CfgBuilder {

    private final CodePropertyGraph cpg;
    /**
     * Keys are upper-case paragraph names, as the visitor stores them. Lookups below upper-case
     * the target to match.
     */
    private final Map<String, CpgNode> paragraphMap;  // paragraphName → CpgNode

    public CfgBuilder(CodePropertyGraph cpg, Map<String, CpgNode> paragraphMap) {
        this.cpg          = cpg;
        this.paragraphMap = paragraphMap;
    }

    /** Run the CFG construction pass. */
    public void build() {
        // Nothing here checks whether an edge already exists, so a second call adds every PERFORM
        // and GO TO edge again.
        resolvePerformStatements();
        resolveGotoStatements();
        System.out.println("CFG pass complete: " + countCfgEdges() + " CFG edges in graph");
    }

    // ── PERFORM resolution ────────────────────────────────────────────────────

    private void resolvePerformStatements() {
        List<CpgNode> performs = cpg.getNodesByType(CpgNode.NodeType.STMT_PERFORM);

        for (CpgNode performStmt : performs) {
            String target = performStmt.getProperty("performTarget");
            // A statement with a missing or blank target gets neither an edge nor an
            // unresolvedTarget mark.
            if (target == null || target.isBlank()) continue;

            CpgNode targetPara = paragraphMap.get(target.toUpperCase());
            if (targetPara == null) {
                // May be a SECTION name or external PERFORM
                System.out.println("PERFORM target not found: " + target + " at line " + performStmt.getLine());
                // The target is kept on the node. The statement gets no CFG_PERFORM edge, and its
                // THRU target is never looked at.
                performStmt.setProperty("unresolvedTarget", target);
                continue;
            }

            int line = performStmt.getLine();

            // Primary CFG edge: PERFORM → start of target paragraph
            cpg.addEdge(performStmt, targetPara, CpgEdge.EdgeType.CFG_PERFORM, target, line);

            // THRU target (if PERFORM PARA-A THRU PARA-B)
            String thruTarget = performStmt.getProperty("performThruTarget");
            // The THRU end is only considered once the start paragraph has resolved. An unknown
            // THRU paragraph is dropped without any mark, which leaves only the start edge.
            if (thruTarget != null && !thruTarget.isBlank()) {
                CpgNode thruPara = paragraphMap.get(thruTarget.toUpperCase());
                if (thruPara != null) {
                    // Mark: PERFORM covers target..thruTarget range.
                    cpg.addEdge(performStmt, thruPara, CpgEdge.EdgeType.CFG_PERFORM,
                                "THRU:" + thruTarget, line);

                    // Store range on the PERFORM node
                    int fromLine = targetPara.getLine();
                    int thruLine = thruPara.getLine();
                    // This is the distance between the two paragraph start lines, regardless of
                    // order. A start at 120 and THRU at 150 give 30, and so does the reverse. The
                    // THRU paragraph's own body is not included.
                    int span     = Math.abs(thruLine - fromLine);
                    performStmt.setProperty("performThruSpanLines", String.valueOf(span));
                }
            }
        }
    }

    // ── GO TO resolution ──────────────────────────────────────────────────────

    private void resolveGotoStatements() {
        List<CpgNode> gotos = cpg.getNodesByType(CpgNode.NodeType.STMT_GOTO);

        for (CpgNode gotoStmt : gotos) {
            String target = gotoStmt.getProperty("gotoTarget");
            if (target == null || target.isBlank()) continue;

            CpgNode targetPara = paragraphMap.get(target.toUpperCase());
            if (targetPara == null) {
                System.out.println("GO TO target not found: " + target + " at line " + gotoStmt.getLine());
                gotoStmt.setProperty("unresolvedTarget", target);
                continue;
            }

            cpg.addEdge(gotoStmt, targetPara, CpgEdge.EdgeType.CFG_GOTO, target, gotoStmt.getLine());
        }
    }

    /**
     * Counts control-flow edges across the whole graph, including fall-through edges from the
     * visitor, not only the edges added by this pass.
     */
    private long countCfgEdges() {
        return cpg.getAllEdges().stream()
                  .filter(CpgEdge::isControlFlow)
                  .count();
    }
}
