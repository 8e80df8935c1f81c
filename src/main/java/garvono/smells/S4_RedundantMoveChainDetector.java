/*
 * Finds chains of MOVE statements in a code property graph where a value passes from variable to
 * variable through intermediates, and reports each qualifying chain with a severity based on its
 * length. detect reads every MOVE node and resolves its source and destinations from DFG_MOVE
 * edges to DATA_ITEM nodes or from the moveSource and moveDests properties. From these it builds a
 * source-to-destinations map and a per-destination list of incoming MOVE statements. It then fills
 * the instance set modifiedElsewhere with targets of arithmetic statements and enumerates paths
 * depth-first from every source to variables that are never a MOVE source. It keeps the paths
 * whose intermediates pass the filter in isRedundantChain, which depends on modifiedElsewhere
 * being filled first. Findings and per-chain metrics go into an S4Report that renders summary
 * lines and CSV rows.
 */
package garvono.smells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

/**
 * Detects Redundant MOVE Chains (Smell S4)
 * 
 * <p><b>Criteria:</b> Consecutive MOVE statements of the form 
 * A&rarr;B, B&rarr;C, ... where intermediate variables carry no additional logic - the chain 
 * has length&ge;2, and no intermediate variable is modified by arithmetic statements
 * or receives more than one MOVE
 * </p>
 *
 */
public class S4_RedundantMoveChainDetector {

    /**
     * Shared by every finding and by S4Report's super call, so findings and report carry the same
     * id and name.
     */
    private static final String SMELL_ID   = "S4";
    private static final String SMELL_NAME = "Redundant MOVE Chain";

    private final CodePropertyGraph cpg;
    /**
     * Instance state written during detect and read by isRedundantChain; it holds plain variable
     * names, so matching against chain variables is by name only.
     */
    private final Set<String> modifiedElsewhere = new HashSet<>();

    public S4_RedundantMoveChainDetector(CodePropertyGraph cpg) {
        // Fails fast with a NullPointerException rather than on first graph access inside detect.
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
    }

    public S4Report detect() {
        List<SmellFinding> findings = new ArrayList<>();
        List<MoveChainMetrics> allChains = new ArrayList<>();
        
        List<CpgNode> moveStatements = cpg.getNodesByType(CpgNode.NodeType.STMT_MOVE);
        System.out.println("  [S4] Analyzing " + moveStatements.size() + " MOVE statements");
        
        // DEBUG: Print all MOVE statements and their edges
        System.out.println("  [S4] Checking DFG edges for MOVE statements:");
        // Diagnostic pass only: it counts edges of every type, not just DFG_MOVE, and has no
        // effect on the report.
        int edgeCount = 0;
        for (CpgNode moveStmt : moveStatements) {
            // Get all incoming and outgoing edges
            var inEdges = cpg.incomingEdgesOf(moveStmt);
            var outEdges = cpg.outgoingEdgesOf(moveStmt);
            System.out.println("    MOVE at line " + moveStmt.getLine() + ": incoming=" + inEdges.size() + ", outgoing=" + outEdges.size());
            edgeCount += inEdges.size() + outEdges.size();
        }
        System.out.println("  [S4] Total DFG edges for MOVE statements: " + edgeCount);
        
        // Also check the properties
        for (CpgNode moveStmt : moveStatements) {
            // Second diagnostic pass that prints the raw properties used as a fallback below; it
            // does not alter any state.
            String source = moveStmt.getProperty("moveSource");
            String dests = moveStmt.getProperty("moveDests");
            System.out.println("    MOVE at line " + moveStmt.getLine() + ": source='" + source + "', dests='" + dests + "'");
        }
        
        // Build map of variable -> list of (statement, next variable)
        Map<String, List<MoveEdge>> moveGraph = new LinkedHashMap<>();
        // One entry per (statement, destination) pair, so a MOVE into a variable from two
        // statements gives that variable a list of size 2.
        Map<String, List<CpgNode>> incomingMoves = new LinkedHashMap<>();
        
        // First, collect all MOVE edges
        for (CpgNode moveStmt : moveStatements) {
            String source = null;
            
            // Try to get source from DFG edges first
            for (CpgEdge edge : cpg.incomingEdgesOf(moveStmt)) {
                // The first DFG_MOVE edge coming from a DATA_ITEM decides the source; any later
                // matching edges are ignored.
                if (edge.getType() == CpgEdge.EdgeType.DFG_MOVE) {
                    CpgNode sourceNode = edge.getSource();
                    if (sourceNode.getType() == CpgNode.NodeType.DATA_ITEM) {
                        source = sourceNode.getName();
                        break;
                    }
                }
            }
            
            // Fallback to property
            if (source == null || source.isBlank()) {
                source = moveStmt.getProperty("moveSource");
            }
            
            // Only all-digit sources are treated as literals and skipped, e.g. "0" in MOVE 0 TO X,
            // because matches needs the whole string to be digits.
            if (source == null || source.isBlank() || source.matches("\\d+")) continue;
            
            // Get destinations from DFG edges or property
            List<String> destinations = new ArrayList<>();
            
            // From DFG edges
            for (CpgEdge edge : cpg.outgoingEdgesOf(moveStmt)) {
                // Destinations gathered from edges come first; names from the property are then
                // appended only if not already present, so a name found both ways appears once.
                if (edge.getType() == CpgEdge.EdgeType.DFG_MOVE) {
                    CpgNode targetNode = edge.getTarget();
                    if (targetNode.getType() == CpgNode.NodeType.DATA_ITEM) {
                        destinations.add(targetNode.getName());
                    }
                }
            }
            
            // From property (split comma-separated)
            String destsProp = moveStmt.getProperty("moveDests");
            if (destsProp != null && !destsProp.isBlank()) {
                // A property value such as "B, C" yields B and C after trimming; empty pieces from
                // ",," are dropped.
                for (String d : destsProp.split(",")) {
                    String trimmed = d.trim();
                    if (!trimmed.isEmpty() && !destinations.contains(trimmed)) {
                        destinations.add(trimmed);
                    }
                }
            }
            
            // Add edges for each destination
            for (String dest : destinations) {
                // MOVE A TO B C produces two edges under A and adds the statement to both B's and
                // C's incoming lists.
                if (dest != null && !dest.isEmpty() && !dest.matches("\\d+")) {
                    moveGraph.computeIfAbsent(source, k -> new ArrayList<>())
                             .add(new MoveEdge(dest, moveStmt, cpg));
                    incomingMoves.computeIfAbsent(dest, k -> new ArrayList<>()).add(moveStmt);
                    
                    System.out.println("    Edge: " + source + " -> " + dest + " (line " + moveStmt.getLine() + ")");
                }
            }
        }
        
        // Find variables that are modified elsewhere (arithmetic assignments)
        findModifiedElsewhere();
        
        // Find transitive chains
        Set<String> visited = new HashSet<>();
        // Every source key starts its own enumeration, so for A->B->C->D the paths from A, B and C
        // are all built and each one of length 2 or more that passes the filter becomes a separate
        // finding.
        for (String startVar : moveGraph.keySet()) {
            if (!visited.contains(startVar)) {
                List<MoveChain> chains = findTransitiveChains(startVar, moveGraph, new ArrayList<>(), visited);
                
                for (MoveChain chain : chains) {
                    if (isRedundantChain(chain, incomingMoves)) {
                        MoveChainMetrics metrics = new MoveChainMetrics(chain);
                        allChains.add(metrics);
                        
                        Severity severity = determineSeverity(chain.length);
                        findings.add(createFinding(chain, metrics, severity));
                        
                        System.out.println("    Redundant chain: " + chain.toString() + 
                                         " (length: " + chain.length + ", severity: " + severity + ")");
                    }
                }
            }
        }
        
        // Ascending by Severity ordinal, so the enum's declaration order decides which severity
        // comes first; List.sort is stable, so ties keep discovery order.
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));
        System.out.println("  [S4] Found " + findings.size() + " redundant MOVE chain(s)");
        
        // The total counts every MOVE node, including those skipped for a blank or numeric source.
        return new S4Report(findings, allChains, moveStatements.size());
    }
    
    /**
     * Collects names of DATA_ITEM nodes reached by outgoing DFG_MOVE edges from ADD, SUBTRACT,
     * MULTIPLY, DIVIDE and COMPUTE statements; any other statement type contributes nothing.
     */
    private void findModifiedElsewhere() {
        // Find variables that are modified by arithmetic statements
        for (CpgNode node : cpg.getAllNodes()) {
            if (node.getType().name().startsWith("STMT_") && 
                (node.getType() == CpgNode.NodeType.STMT_ADD ||
                 node.getType() == CpgNode.NodeType.STMT_SUBTRACT ||
                 node.getType() == CpgNode.NodeType.STMT_MULTIPLY ||
                 node.getType() == CpgNode.NodeType.STMT_DIVIDE ||
                 node.getType() == CpgNode.NodeType.STMT_COMPUTE)) {
                
                // Arithmetic operations modify their targets
                for (CpgEdge edge : cpg.outgoingEdgesOf(node)) {
                    if (edge.getType() == CpgEdge.EdgeType.DFG_MOVE) {
                        CpgNode target = edge.getTarget();
                        if (target.getType() == CpgNode.NodeType.DATA_ITEM) {
                            modifiedElsewhere.add(target.getName());
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Backtracking depth-first search over one shared mutable path: an edge is appended before
     * recursing and removed after, so each sibling sees the same prefix, and a copy of the path is
     * taken only at a sink.
     */
    private List<MoveChain> findTransitiveChains(
            String current, 
            Map<String, List<MoveEdge>> moveGraph, 
            List<MoveEdge> currentChain,
            Set<String> visited) {
        
        List<MoveChain> chains = new ArrayList<>();
        List<MoveEdge> edges = moveGraph.get(current);
        
        // A sink is a variable with no entry in moveGraph, i.e. never used as a MOVE source; a
        // start variable with no edges yields no chain because the path is empty.
        if (edges == null || edges.isEmpty()) {
            // End of chain at sink node
            if (!currentChain.isEmpty()) {
                chains.add(new MoveChain(new ArrayList<>(currentChain), cpg));
            }
            return chains;
        }
        
        for (MoveEdge edge : edges) {
            // Avoid cycles
            if (currentChain.stream().anyMatch(e -> e.target.equals(edge.target))) {
                continue;
            }
            
            currentChain.add(edge);
            chains.addAll(findTransitiveChains(edge.target, moveGraph, currentChain, visited));
            // Restores the shared path for the next sibling edge; without it later branches would
            // inherit this edge.
            currentChain.remove(currentChain.size() - 1);
        }
        
        // The path is empty only in the outermost call, so only the start variable itself is ever
        // marked.
        if (currentChain.isEmpty()) {
            visited.add(current);
        }
        
        return chains;
    }
    
    private boolean isRedundantChain(MoveChain chain, Map<String, List<CpgNode>> incomingMoves) {
        // A chain needs at least two moves, e.g. A->B->C; a single A->B is never reported.
        if (chain.length < 2) return false;
        
        // Check if intermediate variables are only used once
        for (int i = 1; i < chain.variables.size() - 1; i++) {
            String intermediate = chain.variables.get(i);
            
            // Check if intermediate is modified elsewhere
            if (modifiedElsewhere.contains(intermediate)) {
                System.out.println("      Not redundant: " + intermediate + " modified elsewhere");
                return false;
            }
            
            // Check if intermediate has other incoming moves
            List<CpgNode> incoming = incomingMoves.get(intermediate);
            // A variable fed by two MOVE statements holds values from more than one origin, so a
            // path through it is not treated as a plain relay.
            if (incoming != null && incoming.size() > 1) {
                System.out.println("      Not redundant: " + intermediate + " has " + incoming.size() + " incoming moves");
                return false;
            }
        }
        
        return true;
    }
    
    /**
     * Length 2 gives MEDIUM, 3 gives HIGH, 4 or more gives CRITICAL; LOW is reachable only below
     * 2, which isRedundantChain already excludes at the call site.
     */
    private Severity determineSeverity(int chainLength) {
        if (chainLength >= 4) return Severity.CRITICAL;
        if (chainLength >= 3) return Severity.HIGH;
        if (chainLength >= 2) return Severity.MEDIUM;
        return Severity.LOW;
    }
    
    private SmellFinding createFinding(MoveChain chain, MoveChainMetrics m, Severity severity) {
        // Intermediates are length - 1, e.g. A -> B -> C has length 2 and reports 1 intermediate
        // variable, suggesting MOVE A TO C.
        String description = String.format(
            "Redundant MOVE chain detected: %s. Data is moved through %d intermediate " +
            "variable(s) unnecessarily. Direct MOVE from '%s' to '%s' would suffice.",
            chain.toString(), chain.length - 1, chain.variables.get(0), chain.variables.get(chain.variables.size() - 1));
        
        String advice = String.format(
            "Refactor to eliminate intermediate variables:\n" +
            "  Replace:\n" +
            "    %s\n" +
            "  With:\n" +
            "    MOVE %s TO %s\n\n" +
            "This improves performance by reducing unnecessary data movement. " +
            "Reference: IBM COBOL Performance Tuning Guide.",
            chain.toDetailedString(), chain.variables.get(0), chain.variables.get(chain.variables.size() - 1));
        
        // The key=value;key=value layout is parsed back by S4Report.extractDetailField to build
        // CSV rows; variables are joined with "->" and statement lines with ",".
        String extraDetail = String.format("chain=%s;length=%d;variables=%s;statements=%s",
                chain.toString(), chain.length, 
                String.join("->", chain.variables),
                chain.statementLines.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(",")));
        
        // Get program name from first statement
        CpgNode firstStmt = chain.statements.get(0);
        
        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(firstStmt.getProgramName())
                .entityName(chain.toString())
                .sourceFile(firstStmt.getSourceFile())
                .lineStart(firstStmt.getLine())
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }
    
    /**
     * One destination reached by one MOVE statement; the source is the map key under which the
     * edge is stored.
     */
    private static class MoveEdge {
        final String target;
        final CpgNode statement;
        final CodePropertyGraph cpg;
        
        MoveEdge(String target, CpgNode statement, CodePropertyGraph cpg) {
            this.target = target;
            this.statement = statement;
            this.cpg = cpg;
        }
    }
    
    /**
     * Flattened view of one path: variables has the source then each target, statements and
     * statementLines run parallel to the edges, and length is variables.size() - 1.
     */
    private static class MoveChain {
        final List<String> variables;
        final List<CpgNode> statements;
        final List<Integer> statementLines;
        final int length;
        
        MoveChain(List<MoveEdge> edges, CodePropertyGraph cpg) {
            this.variables = new ArrayList<>();
            this.statements = new ArrayList<>();
            this.statementLines = new ArrayList<>();
            
            for (int i = 0; i < edges.size(); i++) {
                MoveEdge edge = edges.get(i);
                
                // Get source for first edge (if we can find it)
                if (i == 0) {
                    String source = null;
                    for (CpgEdge e : cpg.incomingEdgesOf(edge.statement)) {
                        if (e.getType() == CpgEdge.EdgeType.DFG_MOVE) {
                            CpgNode srcNode = e.getSource();
                            if (srcNode.getType() == CpgNode.NodeType.DATA_ITEM) {
                                source = srcNode.getName();
                                break;
                            }
                        }
                    }
                    
                    if (source == null) {
                        source = edge.statement.getProperty("moveSource");
                    }
                    
                    if (source != null && !source.isEmpty() && !source.matches("\\d+")) {
                        variables.add(source);
                    } else {
                        // Use the edge's target as fallback
                        variables.add(edge.target);
                    }
                }
                
                // Add the target of this edge
                if (!variables.isEmpty() && !edge.target.equals(variables.get(variables.size() - 1))) {
                    variables.add(edge.target);
                } else if (variables.isEmpty()) {
                    // If we can't determine source, start with target
                    variables.add(edge.target);
                }
                
                statements.add(edge.statement);
                statementLines.add(edge.statement.getLine());
            }
            
            this.length = variables.size() - 1;
        }
        
        @Override
        public String toString() {
            return String.join(" -> ", variables);
        }
        
        /**
         * Pairs statement i with variables i and i+1; "?" appears when variables is shorter than
         * statements plus one, as in the fallback case above.
         */
        public String toDetailedString() {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < statements.size(); i++) {
                sb.append(String.format("    Line %d: MOVE %s TO %s%n",
                    statementLines.get(i),
                    i < variables.size() ? variables.get(i) : "?",
                    i + 1 < variables.size() ? variables.get(i + 1) : "?"));
            }
            return sb.toString();
        }
    }
    
    /**
     * String snapshot of a chain for the report; only length is used, for the min, max and average
     * in the summary.
     */
    private static class MoveChainMetrics {
        final String chain;
        final int length;
        final String variables;
        final String statementLines;
        
        MoveChainMetrics(MoveChain chain) {
            this.chain = chain.toString();
            this.length = chain.length;
            this.variables = String.join("->", chain.variables);
            this.statementLines = chain.statementLines.stream()
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
        }
    }

    // =========================================================================
    // Aggregate Report
    // =========================================================================

    public static final class S4Report extends SmellReport {

        /**
         * Holds metrics only for chains that passed the filter, one per finding, in discovery
         * order before the findings sort.
         */
        private final List<MoveChainMetrics> allChains;
        private final int totalMoveStatements;

        S4Report(List<SmellFinding> findings,
                 List<MoveChainMetrics> allChains,
                 int totalMoveStatements) {
            super(SMELL_ID, SMELL_NAME, findings);
            // Copies before wrapping, so later changes to the list passed in from detect do not
            // show through the report.
            this.allChains = Collections.unmodifiableList(new ArrayList<>(allChains));
            this.totalMoveStatements = totalMoveStatements;
        }

        @Override
        public int totalConstructsAnalyzed() {
            // Returns every MOVE node seen, not only those that formed edges.
            return totalMoveStatements;
        }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : " + SMELL_NAME + " (S4)");
            lines.add("Scope         : Transitive MOVE chains (A->B->C)");
            lines.add("Reference     : IBM COBOL Performance Tuning Guide");
            lines.add(String.format("MOVE stmts    : %d analysed", totalMoveStatements));
            lines.add(String.format("Chains found  : %d", totalFindings()));
            
            // Statistics are added only when chains exist, since IntSummaryStatistics on no values
            // reports extreme min and max; lengths 2, 2 and 3 print min=2, max=3, avg=2.3.
            if (!allChains.isEmpty()) {
                IntSummaryStatistics lengthStats = allChains.stream()
                    .mapToInt(c -> c.length).summaryStatistics();
                
                lines.add(String.format("  Chain lengths: min=%d, max=%d, avg=%.1f",
                    lengthStats.getMin(), lengthStats.getMax(), lengthStats.getAverage()));
            }
            
            lines.add("Note: Redundant MOVE chains waste CPU cycles and obscure data flow.");
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            return "program,chain,length,variables,statementLines,severity";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            // One row per finding, rebuilt by parsing each finding's extraDetail rather than from
            // allChains; length is left unescaped as it is digits only.
            return getFindings().stream()
                .map(f -> {
                    String chain = extractDetailField(f.getExtraDetail(), "chain");
                    String length = extractDetailField(f.getExtraDetail(), "length");
                    String variables = extractDetailField(f.getExtraDetail(), "variables");
                    String statementLines = extractDetailField(f.getExtraDetail(), "statements");
                    
                    return String.format("%s,%s,%s,%s,%s,%s",
                        csvEscape(f.getProgramName()),
                        csvEscape(chain),
                        length,
                        csvEscape(variables),
                        csvEscape(statementLines),
                        f.getSeverity().name());
                })
                .collect(Collectors.toList());
        }
        
        /**
         * Splits on ';' and then on the first '=' only, so "length=3" gives "3"; a null detail or
         * a missing key gives an empty string.
         */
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
            // Wraps in quotes and doubles inner quotes when needed, so statement lines "10,12"
            // become "10,12" in quotes while "A->B" stays unchanged.
            if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }
    }
}
