package garvono.cpg;

import java.util.Objects;

/**
 * An edge in the Code Property Graph, representing a relationship
 * between two {@link CpgNode}s.
 *
 * <p>Source, target and type are fixed once created.
 * Only label and sourceLine can be updated post-creation.</p>
 */
public class CpgEdge {

    /**
     * Classification of every relationship type in the CPG.
     */
    public enum EdgeType {
        // ── AST structural edges ──────────────────────────────────────
        /** Parent AST node → child AST node. */
        AST_PARENT_OF,
        /** DIVISION / SECTION → declared DATA_ITEM or FILE_DESCRIPTOR. */
        AST_DECLARES,

        // ── Control Flow Graph edges ──────────────────────────────────
        /** Statement node → paragraph/section reached via PERFORM. */
        CFG_PERFORM,
        /** Statement node → paragraph reached via GO TO. */
        CFG_GOTO,
        /** IF node → branch taken when condition is TRUE. */
        CFG_IF_TRUE,
        /** IF node → branch taken when condition is FALSE. */
        CFG_IF_FALSE,
        /** EVALUATE node → WHEN branch block node. */
        CFG_EVALUATE_WHEN,
        /** Paragraph A → Paragraph B (implicit fall-through between paragraphs). */
        CFG_FALL_THROUGH,
        /** Statement node → return point in calling paragraph (after PERFORM target). */
        CFG_RETURN,

        // ── Data Flow Graph edges ────────────────────────────────────
        /** MOVE statement → target DATA_ITEM (Dest(s)). */
        DFG_MOVE,
        /** COMPUTE statement → result DATA_ITEM. */
        DFG_COMPUTE,
        /** CALL statement → formal parameter DATA_ITEM (USING BY REFERENCE/CONTENT). */
        DFG_CALL_PARAM,
        /** External CALLED program → returned DATA_ITEM (BY REFERENCE OUTPUT). */
        DFG_CALL_RETURN,
        /** READ statement → DATA_ITEM (INTO clause). */
        DFG_READ_INTO,
        /** WRITE / REWRITE statement → DATA_ITEM (FROM clause). */
        DFG_WRITE_FROM,
        /** SORT statement → SORT work-file DATA_ITEM (ON ASCENDING/DESCENDING KEY). */
        DFG_SORT_KEY,

        // ── I/O edges ────────────────────────────────────────────────
        /** READ / OPEN statement → FILE_NODE. */
        IO_READS,
        /** WRITE / REWRITE statement → FILE_NODE. */
        IO_WRITES,
        /** DISPLAY statement → literal / variable value it outputs. */
        IO_DISPLAYS,

        // ── Copybook edges ────────────────────────────────────────────
        /** Program ROOT → COPY_MEMBER node. */
        COPY_INCLUDES,
        /** COPY_MEMBER → DATA_ITEM declarations expanded from the copybook. */
        COPY_DEFINES,

        // ── PII propagation ───────────────────────────────────────────
        /** DATA_ITEM (PII) → any node it flows to via MOVE/COMPUTE/CALL. */
        PII_FLOWS_TO
    }

    // ------------------------------------------------------------------
    // Fields
    // ------------------------------------------------------------------

    private final CpgNode source;
    /**
     * Source, target and type form the edge's identity in equals and hashCode. Label and
     * sourceLine are excluded, so they can change while the edge sits in the graph's hash-based
     * sets.
     */
    private final CpgNode target;
    private final EdgeType type;

    /**
     * Optional human-readable label.
     */
    private String label;

    /**
     * Source line where this edge originates.
     */
    private int sourceLine;

    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    public CpgEdge(CpgNode source, CpgNode target, EdgeType type) {
        // The three required fields are checked here. Label and sourceLine have no such check.
        this.source = Objects.requireNonNull(source, "Edge source must not be null");
        this.target = Objects.requireNonNull(target, "Edge target must not be null");
        this.type   = Objects.requireNonNull(type,   "Edge type must not be null");
    }

    /**
     * The three-argument constructor leaves sourceLine at 0 and label null. The graph's short
     * addEdge passes -1 instead, so both 0 and -1 can mean "no line".
     */
    public CpgEdge(CpgNode source, CpgNode target, EdgeType type, String label, int sourceLine) {
        this(source, target, type);
        this.label      = label;
        this.sourceLine = sourceLine;
    }

    // ------------------------------------------------------------------
    // Accessors
    // ------------------------------------------------------------------

    public CpgNode getSource()    { return source; }
    public CpgNode getTarget()    { return target; }
    public EdgeType getType()     { return type; }
    public String getLabel()      { return label; }
    public int getSourceLine()    { return sourceLine; }

    public void setLabel(String label)         { this.label = label; }
    public void setSourceLine(int sourceLine)  { this.sourceLine = sourceLine; }

    // ------------------------------------------------------------------
    // Convenience helpers
    // ------------------------------------------------------------------

    public boolean isDataFlow() {
        // Only the types listed here are followed by the DFG traversals. IO_*, AST_* and COPY_*
        // edges are not. A new EdgeType added to the enum is excluded from every predicate until
        // it is added to one.
        return type == EdgeType.DFG_MOVE      ||
               type == EdgeType.DFG_COMPUTE    ||
               type == EdgeType.DFG_CALL_PARAM ||
               type == EdgeType.DFG_READ_INTO  ||
               type == EdgeType.DFG_WRITE_FROM ||
               type == EdgeType.PII_FLOWS_TO   ||
               type == EdgeType.DFG_SORT_KEY   ||
               type == EdgeType.DFG_CALL_RETURN;
    }

    public boolean isControlFlow() {
        // This defines which edges cfgReachableFrom follows, which in turn decides
        // unreachableParagraphs. CFG_RETURN counts, so return edges can make nodes reachable.
        return type == EdgeType.CFG_PERFORM      ||
               type == EdgeType.CFG_GOTO         ||
               type == EdgeType.CFG_IF_TRUE       ||
               type == EdgeType.CFG_IF_FALSE      ||
               type == EdgeType.CFG_EVALUATE_WHEN ||
               type == EdgeType.CFG_FALL_THROUGH  ||
               type == EdgeType.CFG_RETURN;
    }

    public boolean isIoEdge() {
        // The three IO types are classified by neither isDataFlow nor isControlFlow.
        return type == EdgeType.IO_READS   ||
               type == EdgeType.IO_WRITES  ||
               type == EdgeType.IO_DISPLAYS;
    }

    // ------------------------------------------------------------------
    // equals / hashCode – edge identity = (source, target, type)
    // ------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Two edges that differ only in label or sourceLine are equal, so the graph keeps
        // whichever was added first.
        if (!(o instanceof CpgEdge)) return false;
        CpgEdge e = (CpgEdge) o;
        return source.equals(e.source)
            && target.equals(e.target)
            && type == e.type;
    }

    @Override
    public int hashCode() {
        // This hashes node ids while equals compares nodes. The two stay consistent only because
        // CpgNode equality is defined by id alone.
        return Objects.hash(source.getId(), target.getId(), type);
    }

    @Override
    public String toString() {
        // An edge with no position prints as "@ line -1" or "@ line 0", depending on which
        // constructor built it.
        return String.format("CpgEdge[%s --%s(%s)--> %s @ line %d]",
                source.getId(),
                type,
                label != null ? label : "",
                target.getId(),
                sourceLine);
    }
}
