package garvono.cpg;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.stream.Collectors;

import org.jgrapht.graph.DirectedPseudograph;

/**
 * Container for the complete Code Property Graph (CPG) of one or more COBOL
 * programs.
 *
 * <h3>Underlying data structure</h3>
 * <ul>
 *   <li>Backed by a {@link DirectedPseudograph} from JGraphT so that any two
 *       nodes can have multiple directed edges with different types.</li>
 *   <li>An auxiliary {@link EnumMap} index accelerates type-scoped lookups.</li>
 *   <li>A {@link LinkedHashMap} provides O(1) node retrieval by id.</li>
 * </ul>
 *
 * <h3>Analysis helpers</h3>
 * <ul>
 *   <li>{@link #dfgReachableFrom(CpgNode)} – BFS through DFG edges</li>
 *   <li>{@link #dfgPathTo(CpgNode, CpgNode)} – shortest DFG path between two nodes</li>
 *   <li>{@link #cfgReachableFrom(CpgNode)} – BFS through CFG edges (unreachable paragraphs)</li>
 *   <li>{@link #countGotoEdges()} – GOTO density metric</li>
 *   <li>{@link #unreachableParagraphs()} – paragraphs not reachable from any entry point</li>
 * </ul>
 */
public class CodePropertyGraph {

    // ------------------------------------------------------------------
    // Core data structures
    // ------------------------------------------------------------------

    private final DirectedPseudograph<CpgNode, CpgEdge> graph;

    /** Fast lookup of nodes by type. */
    private final Map<CpgNode.NodeType, List<CpgNode>> nodesByType;

    /** Fast lookup of node by id. */
    private final Map<String, CpgNode> nodeById;

    /** Index of DATA_ITEM nodes keyed by UPPER-CASE variable name. */
    private final Map<String, List<CpgNode>> dataItemsByName;

    /** Index of PARAGRAPH nodes keyed by UPPER-CASE paragraph name. */
    private final Map<String, List<CpgNode>> paragraphsByName;

    /** Names of all programs that own nodes in the graph. */
    private final Set<String> programNames;

    /**
     * DirectedPseudograph allows parallel edges and self-loops, but an edge equal to one already
     * stored (same source, target and type) is not added a second time. All indexes are
     * insertion-ordered, so queries list nodes in the order they were added.
     */
    public CodePropertyGraph() {
        this.graph           = new DirectedPseudograph<>(CpgEdge.class);
        this.nodesByType     = new EnumMap<>(CpgNode.NodeType.class);
        this.nodeById        = new LinkedHashMap<>();
        this.dataItemsByName = new LinkedHashMap<>();
        this.paragraphsByName= new LinkedHashMap<>();
        this.programNames    = new LinkedHashSet<>();
    }

    // ------------------------------------------------------------------
    // Mutation
    // ------------------------------------------------------------------

    /**
     * Adds {@code node} to the graph.  If a node with the same {@code id}
     * already exists, the existing instance is returned (deduplication by id).
     */
    public CpgNode addNode(CpgNode node) {
        System.out.println("  [DEBUG-CPG] addNode: " + node.getId() + " (type=" + node.getType() + ")");
        // Nodes are deduplicated by id only. The stored instance wins, and the properties, PII
        // flag and type of the duplicate passed in are discarded, not merged. Callers should keep
        // using the returned instance.
        if (nodeById.containsKey(node.getId())) {
            System.out.println("  [DEBUG-CPG] Node already present, skipping: " + node.getId());
            return nodeById.get(node.getId());
        }
        // The vertex is registered before the indexes, and every index entry is made at most once
        // per id, because a repeat id returns above.
        graph.addVertex(node);
        nodeById.put(node.getId(), node);
        nodesByType.computeIfAbsent(node.getType(), k -> new ArrayList<>()).add(node);
        System.out.println("  [DEBUG-CPG] Node added. Total nodes: " + graph.vertexSet().size());

        if (node.getType() == CpgNode.NodeType.DATA_ITEM) {
            // Names are indexed upper-case so lookups are case-insensitive. A node without a name
            // property goes under the key returned by getName for a missing name, so all unnamed
            // items share one bucket.
            dataItemsByName.computeIfAbsent(node.getName().toUpperCase(),
                                            k -> new ArrayList<>()).add(node);
        }
        if (node.getType() == CpgNode.NodeType.PARAGRAPH) {
            paragraphsByName.computeIfAbsent(node.getName().toUpperCase(),
                                             k -> new ArrayList<>()).add(node);
        }
        String program = node.getProgramName();
        // Nodes with no program property are left out of programNames but are still fully indexed.
        if (program != null && !program.isEmpty()) {
            programNames.add(program);
        }
        return node;
    }

    /**
     * Adds {@code edge} to the graph.  Both endpoints are automatically added
     * if not already present.
     */
    public CpgEdge addEdge(CpgNode source, CpgNode target,
                           CpgEdge.EdgeType type, String label, int sourceLine) {
        // Endpoints are matched by id. A different instance with a known id still attaches to the
        // stored vertex. The edge itself keeps the instances passed here, so getSource and
        // getTarget may return objects other than the ones the graph stores.
        addNode(source);
        addNode(target);
        CpgEdge edge = new CpgEdge(source, target, type, label, sourceLine);
        // If an equal edge (same source, target and type) already exists, JGraphT leaves the graph
        // unchanged. The returned object is then not the stored edge, and its label and line are
        // not kept.
        graph.addEdge(source, target, edge);
        System.out.println("  [DEBUG-CPG] Added edge: " + edge);
        return edge;
    }

    public CpgEdge addEdge(CpgNode source, CpgNode target, CpgEdge.EdgeType type) {
        // A null label and line -1 mark an edge with no label and no source position.
        return addEdge(source, target, type, null, -1);
    }

    // ------------------------------------------------------------------
    // Query
    // ------------------------------------------------------------------

    public Optional<CpgNode> findNodeById(String id) {
        return Optional.ofNullable(nodeById.get(id));
    }

    public List<CpgNode> getNodesByType(CpgNode.NodeType type) {
        // The unmodifiable list is a live view of the index, so nodes added later show up in a
        // list obtained earlier.
        return Collections.unmodifiableList(nodesByType.getOrDefault(type, Collections.emptyList()));
    }

    public List<CpgNode> getDataItemsByName(String name) {
        return Collections.unmodifiableList(
                dataItemsByName.getOrDefault(name.toUpperCase(), Collections.emptyList()));
    }

    public List<CpgNode> getParagraphsByName(String name) {
        return Collections.unmodifiableList(
                paragraphsByName.getOrDefault(name.toUpperCase(), Collections.emptyList()));
    }

    public Set<CpgNode> getAllNodes() {
        // This is a live view, as with getAllEdges below, so do not iterate it while adding nodes
        // or edges.
        return Collections.unmodifiableSet(graph.vertexSet());
    }

    public Set<CpgEdge> getAllEdges() {
        return Collections.unmodifiableSet(graph.edgeSet());
    }

    /** All DATA_ITEM nodes tagged as PII. */
    public List<CpgNode> getPiiNodes() {
        return getNodesByType(CpgNode.NodeType.DATA_ITEM).stream()
                .filter(CpgNode::isPiiTagged)
                .collect(Collectors.toList());
    }

    /** All outgoing edges from {@code node}. */
    public Set<CpgEdge> outgoingEdgesOf(CpgNode node) {
        // An unknown node yields an empty set rather than JGraphT's IllegalArgumentException. All
        // traversals below therefore accept seeds that are not in the graph.
        if (!graph.containsVertex(node)) return Collections.emptySet();
        return Collections.unmodifiableSet(graph.outgoingEdgesOf(node));
    }

    /** All incoming edges to {@code node}. */
    public Set<CpgEdge> incomingEdgesOf(CpgNode node) {
        if (!graph.containsVertex(node)) return Collections.emptySet();
        return Collections.unmodifiableSet(graph.incomingEdgesOf(node));
    }

    /** Target nodes of outgoing edges of a specific type. */
    public List<CpgNode> successorsVia(CpgNode node, CpgEdge.EdgeType type) {
        // Edge identity includes the type, so each target appears at most once for a given type.
        return outgoingEdgesOf(node).stream()
                .filter(e -> e.getType() == type)
                .map(CpgEdge::getTarget)
                .collect(Collectors.toList());
    }

    /** Source nodes of incoming edges of a specific type. */
    public List<CpgNode> predecessorsVia(CpgNode node, CpgEdge.EdgeType type) {
        return incomingEdgesOf(node).stream()
                .filter(e -> e.getType() == type)
                .map(CpgEdge::getSource)
                .collect(Collectors.toList());
    }

    // ------------------------------------------------------------------
    // Analytics: DFG reachability
    // ------------------------------------------------------------------

    /**
     * BFS over Data Flow Graph edges starting from {@code seed}.
     * Returns any node reachable by following data-flow edges
     * (see {@link CpgEdge#isDataFlow()}).
     */
    public Set<CpgNode> dfgReachableFrom(CpgNode seed) {
        // The visited check is done on poll as well as on enqueue, because a node can be queued
        // twice before it is first polled. It is still processed only once.
        Set<CpgNode> visited = new LinkedHashSet<>();
        Queue<CpgNode> queue = new ArrayDeque<>();
        queue.add(seed);
        while (!queue.isEmpty()) {
            CpgNode current = queue.poll();
            if (visited.contains(current)) continue;
            visited.add(current);
            for (CpgEdge edge : outgoingEdgesOf(current)) {
                if (edge.isDataFlow() && !visited.contains(edge.getTarget())) {
                    queue.add(edge.getTarget());
                }
            }
        }
        // The seed is dropped even when a data-flow cycle leads back to it, so the result never
        // contains the seed. An unknown seed gives an empty set.
        visited.remove(seed); // don't include the seed itself
        return visited;
    }

    /**
     * Returns the shortest DFG path between {@code seed} and {@code target},
     * or an empty list if no path exists.
     */
    public List<CpgNode> dfgPathTo(CpgNode seed, CpgNode target) {
        // The parent map doubles as the visited set. Nodes are marked when enqueued, so the first
        // time the target is polled its path has the fewest edges.
        Map<CpgNode, CpgNode> parent = new LinkedHashMap<>();
        Queue<CpgNode> queue = new ArrayDeque<>();
        queue.add(seed);
        // The seed's null parent is what ends the path walk below.
        parent.put(seed, null);
        while (!queue.isEmpty()) {
            CpgNode current = queue.poll();
            // If target equals seed, this returns the one-element path [seed].
            if (current.equals(target)) {
                // reconstruct path
                List<CpgNode> path = new ArrayList<>();
                // The walk runs from target back to seed and prepends each node. For A→B→C the
                // result is [A, B, C].
                for (CpgNode n = target; n != null; n = parent.get(n)) {
                    path.add(0, n);
                }
                return path;
            }
            for (CpgEdge edge : outgoingEdgesOf(current)) {
                if (edge.isDataFlow() && !parent.containsKey(edge.getTarget())) {
                    parent.put(edge.getTarget(), current);
                    queue.add(edge.getTarget());
                }
            }
        }
        return Collections.emptyList(); // no path
    }

    // ------------------------------------------------------------------
    // Analytics: CFG reachability (unreachable paragraphs, GOTO density)
    // ------------------------------------------------------------------

    /**
     * BFS over Control Flow Graph edges starting from {@code seed}
     * (see {@link CpgEdge#isControlFlow()}). The result includes the seed.
     */
    public Set<CpgNode> cfgReachableFrom(CpgNode seed) {
        // Unlike dfgReachableFrom, the seed stays in the result. unreachableParagraphs relies on
        // this so that entry paragraphs count as reachable.
        Set<CpgNode> visited = new LinkedHashSet<>();
        Queue<CpgNode> queue = new ArrayDeque<>();
        queue.add(seed);
        while (!queue.isEmpty()) {
            CpgNode current = queue.poll();
            if (visited.contains(current)) continue;
            visited.add(current);
            for (CpgEdge edge : outgoingEdgesOf(current)) {
                if (edge.isControlFlow() && !visited.contains(edge.getTarget())) {
                    queue.add(edge.getTarget());
                }
            }
        }
        return visited;
    }

    /** Counts the number of CFG_GOTO edges in the whole graph (GOTO density). */
    public long countGotoEdges() {
        // Parallel GOTO edges with the same source and target collapse into one, so this counts
        // distinct source–target pairs.
        return graph.edgeSet().stream()
                .filter(e -> e.getType() == CpgEdge.EdgeType.CFG_GOTO)
                .count();
    }

    /**
     * Returns paragraphs that cannot be reached via CFG edges from any
     * paragraph whose {@code entryParagraph} property is {@code "true"}.
     */
    public List<CpgNode> unreachableParagraphs() {
        // A copy is taken so removeAll below cannot touch the type index, which is also
        // unmodifiable.
        Set<CpgNode> allParas = new LinkedHashSet<>(getNodesByType(CpgNode.NodeType.PARAGRAPH));
        Set<CpgNode> reachable = new LinkedHashSet<>();

        for (CpgNode para : allParas) {
            // The property is compared as the exact string "true". A missing property counts as
            // not an entry. If no paragraph is marked, every paragraph is reported.
            if ("true".equals(para.getProperty("entryParagraph"))) {
                reachable.addAll(cfgReachableFrom(para));
            }
        }
        // The reachable set may hold statement nodes too, and removing them here has no effect.
        allParas.removeAll(reachable);
        return new ArrayList<>(allParas);
    }

    // ------------------------------------------------------------------
    // Statistics & display
    // ------------------------------------------------------------------

    public int nodeCount() { return graph.vertexSet().size(); }
    public int edgeCount() { return graph.edgeSet().size(); }

    public Set<String> getProgramNames() {
        return Collections.unmodifiableSet(programNames);
    }

    @Override
    public String toString() {
        return String.format("CodePropertyGraph[programs=%s, nodes=%d, edges=%d]",
                programNames, nodeCount(), edgeCount());
    }
}
