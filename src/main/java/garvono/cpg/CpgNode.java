package garvono.cpg;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * A node in the Code Property Graph (CPG) representing one program-analysis entity.
 *
 * <p>Every node has:</p>
 * <ul>
 *   <li>A <b>unique id</b> that encodes program identity + entity name + line.</li>
 *   <li>A <b>NodeType</b> describing the kind of entity it represents.</li>
 *   <li>Arbitrary key-value <b>properties</b>.</li>
 *   <li>A PII flag with an optional reason.</li>
 * </ul>
 *
 * <p><b>ID format convention</b><br>
 * {@code <PROGRAM>#<KIND>#<NAME>#<LINE>}<br>
 * Examples:
 * <ul>
 *   <li>{@code TOTALS01#DATA#WS-CUSTOMER-NAME#22} – data item</li>
 *   <li>{@code TOTALS01#PARA#MAIN-LOGIC#87}      – paragraph</li>
 *   <li>{@code TOTALS01#STMT_MOVE#165}            – MOVE statement (no name)</li>
 *   <li>{@code TOTALS01#ROOT}                     – program root</li>
 * </ul>
 * </p>
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CpgNode {

    // ------------------------------------------------------------------
    // Node type taxonomy
    // ------------------------------------------------------------------

    /**
     * All node categories that can appear in the CPG.
     */
    public enum NodeType {
        // ── Data layer ────────────────────────────────────────────────
        /** An elementary or group WORKING-STORAGE / LINKAGE / FD item. */
        DATA_ITEM,
        /** A declared file (SELECT … ASSIGN). */
        FILE_DESCRIPTOR,
        /** A copybook member included via COPY statement. */
        COPY_MEMBER,

        // ── Structural program layer ──────────────────────────────────
        /** A COBOL section. */
        SECTION,
        /** A paragraph block. */
        PARAGRAPH,

        // ── Statement layer ───────────────────────────────────────────
        /** MOVE statement. */
        STMT_MOVE,
        /** COMPUTE statement. */
        STMT_COMPUTE,
        /** PERFORM statement – one node per PERFORM occurrence. */
        STMT_PERFORM,
        /** GO TO statement (unconditional jump). */
        STMT_GOTO,
        /** IF statement. */
        STMT_IF,
        /** EVALUATE statement. */
        STMT_EVALUATE,
        /** READ statement targeting a file. */
        STMT_READ,
        /** WRITE statement targeting a file. */
        STMT_WRITE,
        /** REWRITE statement targeting a file. */
        STMT_REWRITE,
        /** DELETE statement targeting a file. */
        STMT_DELETE,
        /** CALL statement. */
        STMT_CALL,
        /** DISPLAY statement. */
        STMT_DISPLAY,
        /** SORT statement. */
        STMT_SORT,
        /** OPEN statement. */
        STMT_OPEN,
        /** CLOSE statement. */
        STMT_CLOSE,
        /** ACCEPT statement. */
        STMT_ACCEPT,
        /** ADD statement. */
        STMT_ADD,
        /** SUBTRACT statement. */
        STMT_SUBTRACT,
        /** MULTIPLY statement. */
        STMT_MULTIPLY,
        /** DIVIDE statement. */
        STMT_DIVIDE,
        /** INITIALIZE statement. */
        STMT_INITIALIZE,
        /** STRING statement. */
        STMT_STRING,
        /** UNSTRING statement. */
        STMT_UNSTRING,
        /** EXEC SQL block. */
        STMT_EXEC_SQL,
        /** EXEC CICS block. */
        STMT_EXEC_CICS,
        /** STOP RUN / STOP statement. */
        STMT_STOP,
        /** EXIT statement. */
        STMT_EXIT,
        /** CONTINUE statement. */
        STMT_CONTINUE,
        /** Any other / unclassified statement. */
        STMT_OTHER,

        // ── Synthesized / special nodes ───────────────────────────────
        /** The synthetic root node of a program. */
        PROGRAM_ROOT,
        /** A synthetic file-system node (file written/read by this program). */
        FILE_NODE,
        /** A constant literal value referenced in a statement. */
        LITERAL_VALUE
    }

    // ------------------------------------------------------------------
    // Core fields
    // ------------------------------------------------------------------

    /** Unique identifier (non-null, assigned at construction). */
    private final String id;

    /** The kind of COBOL entity this node represents. */
    private final NodeType type;

    /**
     * Arbitrary string properties.  Well-known keys:
     * <ul>
     *   <li>{@code name}         – symbol name (variable, paragraph, file)</li>
     *   <li>{@code level}        – COBOL level number (e.g. "01", "05")</li>
     *   <li>{@code picType}      – PIC clause content / declared type</li>
     *   <li>{@code section}      – owning section</li>
     *   <li>{@code program}      – owning program name</li>
     *   <li>{@code line}         – source line number (as string for uniformity)</li>
     *   <li>{@code copySource}   – original copybook name if applicable</li>
     *   <li>{@code rawText}      – raw COBOL statement text for statement nodes</li>
     *   <li>{@code value}        – literal value from the VALUE clause</li>
     *   <li>{@code usage}        – COMP, COMP-3, DISPLAY, etc.</li>
     *   <li>{@code charCount}    – total characters allocated (PIC analysis)</li>
     * </ul>
     */
    private final Map<String, String> properties;

    /**
     * {@code true} when this node holds Personally Identifiable Information.
     */
    private boolean piiTagged;

    /**
     * Classification reason, populated when {@link #piiTagged} is {@code true}.
     */
    private String piiReason;

    /**
     * File path of the original source (program or copybook) where this node
     * was first defined.
     */
    private String sourceFile;

    // ------------------------------------------------------------------
    // Well-known property keys
    // ------------------------------------------------------------------

    public static final String PROP_NAME          = "name";
    /**
     * Property values are stored as strings. Numeric keys such as line and charCount must be
     * parsed by readers.
     */
    public static final String PROP_LINE          = "line";
    public static final String PROP_LINE_END      = "lineEnd";
    public static final String PROP_PIC            = "picType";
    public static final String PROP_VALUE         = "value";
    public static final String PROP_LEVEL         = "level";
    public static final String PROP_SECTION       = "section";
    public static final String PROP_PROGRAM       = "program";
    public static final String PROP_COPY_SOURCE   = "copySource";
    public static final String PROP_CHAR_COUNT    = "charCount";
    public static final String PROP_CALL_TARGET   = "callTarget";
    public static final String PROP_FILE_NAME     = "fileName";
    public static final String PROP_USAGE         = "usage";
    public static final String PROP_RAW_TEXT      = "rawText";

    // ------------------------------------------------------------------
    // Constructor
    // ------------------------------------------------------------------

    public CpgNode(String id, NodeType type) {
        // Only id and type are required. Properties keep insertion order because they are held in
        // a LinkedHashMap.
        this.id         = Objects.requireNonNull(id, "Node id must not be null");
        this.type       = Objects.requireNonNull(type, "Node type must not be null");
        this.properties = new LinkedHashMap<>();
        this.piiTagged  = false;
    }

    /**
     * Convenience factory – creates a node for a DATA_ITEM.
     *
     * @param programName  owning program
     * @param varName      variable name (stored upper-case)
     * @param line         source line
     */
    public static CpgNode ofDataItem(String programName, String varName, int line) {
        // The name is upper-cased in both the id and the name property. ofDataItem("TOTALS01",
        // "ws-total", 22) gives id "TOTALS01#DATA#WS-TOTAL#22", so case variants on the same line
        // collapse to one node in the graph. The program name is used as given.
        String id = programName + "#DATA#" + varName.toUpperCase() + "#" + line;
        CpgNode node = new CpgNode(id, NodeType.DATA_ITEM);
        node.setProperty(PROP_NAME, varName.toUpperCase());
        node.setProperty(PROP_LINE, String.valueOf(line));
        node.setProperty(PROP_PROGRAM, programName);
        return node;
    }

    /**
     * Convenience factory – creates a node for a PARAGRAPH.
     */
    public static CpgNode ofParagraph(String programName, String paraName, int line) {
        // The id is built the same way as for data items, with the kind tag "PARA". The line keeps
        // two same-named paragraphs apart.
        String id = programName + "#PARA#" + paraName.toUpperCase() + "#" + line;
        CpgNode node = new CpgNode(id, NodeType.PARAGRAPH);
        node.setProperty(PROP_NAME, paraName.toUpperCase());
        node.setProperty(PROP_LINE, String.valueOf(line));
        node.setProperty(PROP_PROGRAM, programName);
        return node;
    }

    /**
     * Convenience factory – creates a node for any statement.
     */
    public static CpgNode ofStatement(String programName, NodeType stmtType, int line) {
        // Statement ids carry no name. ofStatement("TOTALS01", STMT_MOVE, 165) gives
        // "TOTALS01#STMT_MOVE#165", so two MOVEs on one line share an id and addNode keeps only
        // the first.
        String id = programName + "#" + stmtType.name() + "#" + line;
        CpgNode node = new CpgNode(id, stmtType);
        node.setProperty(PROP_LINE, String.valueOf(line));
        node.setProperty(PROP_PROGRAM, programName);
        return node;
    }

    /**
     * Convenience factory – creates the synthetic PROGRAM_ROOT node.
     */
    public static CpgNode ofProgramRoot(String programName) {
        // The root sets no line property, so getLine returns -1 for it. There is one root id per
        // program name.
        CpgNode node = new CpgNode(programName + "#ROOT", NodeType.PROGRAM_ROOT);
        node.setProperty(PROP_NAME, programName);
        node.setProperty(PROP_PROGRAM, programName);
        return node;
    }

    // ------------------------------------------------------------------
    // Property helpers
    // ------------------------------------------------------------------

    public void setProperty(String key, String value) {
        // A null key or value is ignored silently. A property therefore cannot be cleared by
        // setting it to null.
        if (key != null && value != null) {
            properties.put(key, value);
        }
    }

    public String getProperty(String key) {
        return properties.get(key);
    }

    public Map<String, String> getProperties() {
        // This is a read-only live view. Later setProperty calls show through it.
        return Collections.unmodifiableMap(properties);
    }

    public String getName() {
        // A missing name returns a non-null value, so callers such as the graph's name indexes
        // need no null check.
        return properties.getOrDefault(PROP_NAME, "");
    }

    public int getLine() {
        String v = properties.get(PROP_LINE);
        // A line value that is not an integer makes this throw NumberFormatException. An absent
        // line gives -1.
        return (v != null) ? Integer.parseInt(v) : -1;
    }

    public String getProgramName() {
        // This never returns null. Missing means the property is absent.
        return properties.getOrDefault(PROP_PROGRAM, "");
    }

    // ------------------------------------------------------------------
    // PII tagging
    // ------------------------------------------------------------------

    public boolean isPiiTagged()                   { return piiTagged; }
    /**
     * The flag and the reason are independent. Clearing the flag does not clear piiReason.
     */
    public void setPiiTagged(boolean v)            { this.piiTagged = v; }
    public String getPiiReason()                   { return piiReason; }
    public void setPiiReason(String r)             { this.piiReason = r; }

    public String getSourceFile()                  { return sourceFile; }
    /**
     * Because of the NON_NULL Jackson setting, piiReason and sourceFile are left out of JSON while
     * they are null.
     */
    public void setSourceFile(String sf)           { this.sourceFile = sf; }

    public String getId()       { return id; }
    public NodeType getType()   { return type; }

    // ------------------------------------------------------------------
    // equals / hashCode – identity = id
    // ------------------------------------------------------------------

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone. Type, properties and PII state are ignored, so two nodes with
        // the same id but different types are equal, and the graph treats them as one vertex.
        if (this == o) return true;
        if (!(o instanceof CpgNode)) return false;
        return id.equals(((CpgNode) o).id);
    }

    /**
     * The hash depends only on the final id, so mutating properties or PII fields does not disturb
     * the graph's hash-based sets.
     */
    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() {
        return String.format("CpgNode[%s, type=%s, pii=%b]", id, type, piiTagged);
    }
}
