package garvono.ast;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * Third pass: Data Flow Graph (DFG) analysis.
 *
 * Annotates transitive MOVE chains (data flowing through intermediate
 * variables) as S4 candidates, and can add PII_FLOWS_TO edges from
 * PII-bearing nodes to everything reachable from them via data flow.
 */
public class DfgBuilder {

    private final CodePropertyGraph cpg;

    public DfgBuilder(CodePropertyGraph cpg) {
        this.cpg = cpg;
    }

    /**
     * Builds DFG transitive chain annotations.
     * Does NOT add new edges — re-uses existing DFG_MOVE edges.
     *
     * Sets property "transitiveMove=true" on MOVE statements whose
     * source was written by an earlier MOVE statement.
     */
    public void build() {
        // Only sets properties. The edge count printed covers whatever DFG edges the visitor
        // already added.
        annotateTransitiveMoveChains();
        System.out.println("DFG pass complete: " + countDfgEdges() + " DFG edges in graph");
    }

    /**
     * Adds a PII_FLOWS_TO edge from each PII seed node to every node
     * reachable from it via data flow, unless such an edge already exists.
     */
    public void propagatePiiTags() {
        List<CpgNode> piiSeeds = cpg.getPiiNodes();
        System.out.println("Propagating PII from " + piiSeeds.size() + " seed nodes");

        for (CpgNode seed : piiSeeds) {
            Set<CpgNode> downstream = cpg.dfgReachableFrom(seed);
            for (CpgNode target : downstream) {
                // Only add PII_FLOWS_TO edge if not already present
                boolean alreadyTagged = cpg.outgoingEdgesOf(seed).stream()
                    .anyMatch(e -> e.getType() == CpgEdge.EdgeType.PII_FLOWS_TO
                                && e.getTarget().equals(target));

                // Existing edges are checked for each target, so calling propagatePiiTags again
                // adds no duplicate PII_FLOWS_TO edges.
                if (!alreadyTagged) {
                    // The edge carries the seed's line, not the target's.
                    cpg.addEdge(seed, target, CpgEdge.EdgeType.PII_FLOWS_TO,
                                seed.getName() + "→" + target.getName(), seed.getLine());
                }
            }
        }
    }

    /**
     * Builds transitive MOVE chains within DFG_MOVE edges.
     *
     * For pattern:
     *   MOVE CITY TO TEMP-CITY       (DFG: CITY → TEMP-CITY)
     *   MOVE TEMP-CITY TO AR-CITY    (DFG: TEMP-CITY → AR-CITY)
     *
     * We find MOVE statements whose source is the destination of an earlier MOVE.
     * Mark these with transitiveMove=true for the S4 pattern to use.
     */
    private void annotateTransitiveMoveChains() {
        List<CpgNode> moveStmts = cpg.getNodesByType(CpgNode.NodeType.STMT_MOVE);

        // Build destination→MOVE index: for each variable V,
        // which MOVE statement(s) wrote to V?
        Map<String, Set<CpgNode>> writtenBy = new LinkedHashMap<>();
        for (CpgNode moveStmt : moveStmts) {
            String dests = moveStmt.getProperty("moveDests");
            if (dests == null) continue;
            for (String dest : dests.split(",")) {
                dest = dest.trim();
                // A MOVE with no destinations stores "", which splits into one empty string and is
                // skipped here.
                if (!dest.isEmpty()) {
                    writtenBy.computeIfAbsent(dest, k -> new LinkedHashSet<>())
                             .add(moveStmt);
                }
            }
        }

        // Build source→MOVE index: for each variable V,
        // which MOVE statement(s) read FROM V?
        Map<String, Set<CpgNode>> readBy = new LinkedHashMap<>();
        for (CpgNode moveStmt : moveStmts) {
            String src = moveStmt.getProperty("moveSource");
            if (src != null && !src.isBlank()) {
                readBy.computeIfAbsent(src.trim(), k -> new LinkedHashSet<>())
                      .add(moveStmt);
            }
        }

        // For each MOVE that reads from V, check if V was written by
        // an earlier MOVE (transitive chain: MOVE A TO V, MOVE V TO D)
        int transitiveCount = 0;
        for (CpgNode moveStmt : moveStmts) {
            String src = moveStmt.getProperty("moveSource");
            if (src == null || src.isBlank()) continue;
            src = src.trim();

            // Keys are the exact upper-cased texts from the visitor, so a write to "WS-A" and a
            // read of "WS-A(1)" do not link.
            Set<CpgNode> priorWrites = writtenBy.get(src);
            if (priorWrites == null || priorWrites.isEmpty()) continue;

            // Check there's a prior write (by line number order); the nearest one reaches this read
            CpgNode nearestWrite = null;
            for (CpgNode priorWrite : priorWrites) {
                // Line order stands in for execution order. A write on the same line, or one in a
                // later paragraph that runs first, is not counted.
                if (priorWrite.getLine() < moveStmt.getLine()
                        && (nearestWrite == null || priorWrite.getLine() > nearestWrite.getLine())) {
                    nearestWrite = priorWrite;
                }
            }
            if (nearestWrite != null) {
                // Transitive chain found: mark this MOVE, once however many earlier writers it has
                moveStmt.setProperty("transitiveMove", "true");
                // The source of the nearest earlier writer: MOVE CITY TO TEMP-CITY at 200 followed
                // by MOVE TEMP-CITY TO AR-CITY at 210 gives CITY.
                moveStmt.setProperty("transitiveSource", nearestWrite.getProperty("moveSource"));
                transitiveCount++;
            }
        }

        System.out.println("Annotated " + transitiveCount + " transitive MOVE chains (S4 candidates)");
    }

    private long countDfgEdges() {
        return cpg.getAllEdges().stream()
                  .filter(CpgEdge::isDataFlow)
                  .count();
    }
}
