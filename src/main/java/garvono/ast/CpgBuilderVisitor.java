/*
 * Builds the first layer of a code property graph from one COBOL parse tree: a program root, a
 * node for each named format-1 data entry, each named paragraph and each statement reached.
 * AST_PARENT_OF edges link the root to data items and paragraphs, and the enclosing paragraph to
 * its statements. visitProgramUnit must run first, because it resets the per-program maps and sets
 * programName and programRoot, which later nodes and root edges use. While a paragraph's children
 * are visited, currentParagraph holds it so registerStatement can attach statements to it. PERFORM
 * and GO TO nodes only get target names as properties here; CfgBuilder later resolves them through
 * the paragraph map, while MOVE statements get DFG_MOVE edges to data items found in dataItemMap.
 */
package garvono.ast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import garvono.antlr.Cobol85BaseVisitor;
import garvono.antlr.Cobol85Parser;
import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgEdge;
import garvono.cpg.CpgNode;

import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Walks the ANTLR4 parse tree and populates a CodePropertyGraph.
 *
 * First pass: collects all DATA DIVISION entries, all paragraph
 * names, and all statements. Adds AST parent-child and fall-through edges.
 * CFG PERFORM/GO TO edges are resolved in the second pass (CfgBuilder).
 */
public class CpgBuilderVisitor extends Cobol85BaseVisitor<Void> {

    /**
     * Graph that receives every node and edge built here; the constructor rejects null.
     */
    private final CodePropertyGraph cpg;
    private final String sourceFile;

    /**
     * Stays "UNKNOWN" until a PROGRAM-ID is found, and is stamped on every data item, paragraph
     * and statement node created afterwards.
     */
    private String programName   = "UNKNOWN";
    /**
     * Parent of every data item and paragraph edge; it is only set in visitProgramUnit, so data
     * entries and paragraphs must be reached beneath a program unit.
     */
    private CpgNode programRoot;

    // Symbol tables built during first pass
    private final Map<String, CpgNode> dataItemMap  = new LinkedHashMap<>();
    /**
     * Upper-cased paragraph name to node; a repeated name replaces the earlier entry in the map,
     * so PERFORM and GO TO resolution sees the later paragraph.
     */
    private final Map<String, CpgNode> paragraphMap = new LinkedHashMap<>();
    private final Map<String, CpgNode> copyMemberMap = new LinkedHashMap<>();

    // Tracking state for fall-through edges
    private CpgNode currentParagraph;
    /**
     * Marks the first paragraph of a program unit as its entry point; visitProgramUnit sets it
     * back to true.
     */
    private boolean firstParagraph = true;

    public CpgBuilderVisitor(CodePropertyGraph cpg, String sourceFile) {
        this.cpg        = Objects.requireNonNull(cpg);
        this.sourceFile = sourceFile;
    }

    // ── Accessors for later passes ────────────────────────────────────────────

    public Map<String, CpgNode> getDataItemMap()  {
        // Read-only view, not a copy, so it shows whatever the next visitProgramUnit clears and
        // refills.
        return Collections.unmodifiableMap(dataItemMap);
    }

    public Map<String, CpgNode> getParagraphMap() {
        return Collections.unmodifiableMap(paragraphMap);
    }

    public Map<String, CpgNode> getCopyMemberMap() {
        return Collections.unmodifiableMap(copyMemberMap);
    }

    public String getProgramName() { return programName; }

    // ── Program unit ──────────────────────────────────────────────────────────

    @Override
    public Void visitProgramUnit(Cobol85Parser.ProgramUnitContext ctx) {

        // Per-node trace output goes to standard out throughout this visitor.
        System.out.println("  [DEBUG-VISITOR] Entering visitProgramUnit");

        // Per-file reset so the visitor can be reused
        dataItemMap.clear();
        // Clearing these maps means views handed out for an earlier program now show the new
        // program's entries.
        paragraphMap.clear();
        firstParagraph = true;

        // Extract program name from identification division
        if (ctx.identificationDivision() != null
                && ctx.identificationDivision().programIdParagraph() != null) {
            // Upper-cased so node names and keys match the upper-cased lookups done in the later
            // passes.
            programName = ctx.identificationDivision()
                             .programIdParagraph()
                             .programName()
                             .getText()
                             .toUpperCase();

            System.out.println("  [DEBUG-VISITOR] Found program name: " + programName);

        } else {
            System.out.println("  [DEBUG-VISITOR] Could not find program name" );
        }

        // The root must be in the graph before children are visited, since data and paragraph
        // visits add edges from it.
        programRoot = CpgNode.ofProgramRoot(programName);
        programRoot.setSourceFile(sourceFile);
        cpg.addNode(programRoot);

        System.out.println("  [DEBUG-VISITOR] About to visit children of programUnit");
        Void result = visitChildren(ctx);
        System.out.println("  [DEBUG-VISITOR] Exiting visitProgramUnit");



        return result;


    }

    // ── PERFORM statement ─────────────────────────────────────────────────────

    @Override
    public Void visitPerformStatement(Cobol85Parser.PerformStatementContext ctx) {
        // Line of the first token, used for the node and for log messages.
        int    line = ctx.getStart().getLine();
        // getText joins the token texts of the whole rule, so the THRU split below cuts on keyword
        // positions rather than relying on blanks.
        String text = ctx.getText().toUpperCase();

        CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_PERFORM, line);

        // Check for THRU/THROUGH
        if (text.contains("THRU") || text.contains("THROUGH")) {
            System.out.println("  [DEBUG-VISITOR] Found PERFORM THRU at line " + line);

            // Parse PERFORM X THRU Y directly from the text
            // Text format: PERFORM PARA-NAME-1 THRU PARA-NAME-2
            int performIdx = text.indexOf("PERFORM") + 7;
            // THRU is checked first; THROUGH does not contain THRU, so each spelling finds only
            // itself.
            int thruIdx = text.contains("THRU") ? text.indexOf("THRU") : text.indexOf("THROUGH");

            // With PERFORM at the start, performIdx is 7, so this requires a THRU keyword after
            // the first target name.
            if (performIdx > 0 && thruIdx > performIdx) {
                String fromPart = text.substring(performIdx, thruIdx).trim();
                // Skips 4 or 7 characters for the keyword: for joined text
                // PERFORMP100-INITTHRUP100-EXIT, thruIdx is 16, fromPart is P100-INIT and thruPart
                // is P100-EXIT.
                String thruPart = text.substring(thruIdx + (text.contains("THRU") ? 4 : 7)).trim(); // skip the keyword

                String[] fromWords = fromPart.split("\\s+");
                String[] thruWords = thruPart.split("\\s+");

                String fromPara = fromWords[0];
                String thruPara = thruWords[0];

                stmtNode.setProperty("performTarget", fromPara);
                stmtNode.setProperty("performThruTarget", thruPara);
                System.out.println("  [DEBUG-VISITOR] PERFORM " + fromPara + " THRU " + thruPara);
            }
        } else {
            // Simple PERFORM <paragraph>
            // Try to extract using the grammar rules
            if (ctx.performProcedureStatement() != null) {
                // Without THRU in the text, the grammar's procedure names are used; the first is
                // the target, and a second, when present, is stored as the THRU end.
                var procs = ctx.performProcedureStatement().procedureName();
                if (procs != null && !procs.isEmpty()) {
                    stmtNode.setProperty("performTarget", procs.get(0).getText().toUpperCase());
                    if (procs.size() >= 2) {
                        stmtNode.setProperty("performThruTarget", procs.get(1).getText().toUpperCase());
                    }
                }
            }
        }

        // Children are still visited, so nested statements under this PERFORM are reached as well.
        return visitChildren(ctx);
    }

    // ── DATA DIVISION entries ─────────────────────────────────────────────────

    @Override
    public Void visitDataDescriptionEntryFormat1(Cobol85Parser.DataDescriptionEntryFormat1Context ctx) {
        // The level is 0 when the entry has neither a parsable integer level nor level 77.
        int    level   = parseLevelFromToken(ctx);
        String varName = extractDataName(ctx);
        int    line    = ctx.getStart().getLine();

        // Entries without a data name get no node, but their children are still visited.
        if (varName != null && !varName.isBlank()) {
            CpgNode node = CpgNode.ofDataItem(programName, varName, line);
            node.setSourceFile(sourceFile);
            node.setProperty("level", String.valueOf(level));

            // Extract PIC clause if present
            if (ctx.dataPictureClause() != null && !ctx.dataPictureClause().isEmpty()) {
                try {
                    // Only the first PICTURE clause is read; any failure while reading it leaves
                    // picType unset rather than dropping the data item.
                    String pic = ctx.dataPictureClause(0).pictureString().getText().toUpperCase();
                    node.setProperty("picType", pic);
                    System.out.println("  [DEBUG-VISITOR] DATA: " + varName + " PIC " + pic);
                } catch (Exception ignored) {}
            }

            cpg.addNode(node);
            // Keyed upper-case so MOVE operands, which are upper-cased, can match; a repeated name
            // keeps only the later node in the map.
            dataItemMap.put(varName.toUpperCase(), node);
            cpg.addEdge(programRoot, node, CpgEdge.EdgeType.AST_PARENT_OF, null, line);
            return visitChildren(ctx);
        }
        return visitChildren(ctx);
    }



    // ── PROCEDURE DIVISION paragraphs ────────────────────────────────────────

    @Override
    public Void visitParagraph(Cobol85Parser.ParagraphContext ctx) {
        // Paragraph visits also trace to standard out.
        System.out.println("  [DEBUG-VISITOR] Entering visitParagraph");

        // A paragraph without a name gets no node; its statements are visited with
        // currentParagraph unchanged.
        if (ctx.paragraphName() == null) {
            System.out.println("  [DEBUG-VISITOR] paragraphName is null, skipping");
            return visitChildren(ctx);
        }

        String paraName = ctx.paragraphName().getText().toUpperCase();
        int    line     = ctx.getStart().getLine();
        // lineEnd falls back to the start line when the rule has no stop token.
        int    lineEnd  = ctx.getStop() != null ? ctx.getStop().getLine() : line;

        System.out.println("  [DEBUG-VISITOR] Found paragraph: " + paraName + " at line " + line);

        CpgNode paraNode = CpgNode.ofParagraph(programName, paraName, line);
        paraNode.setSourceFile(sourceFile);
        paraNode.setProperty("lineEnd", String.valueOf(lineEnd));

        // Only the first named paragraph after each visitProgramUnit gets entryParagraph=true.
        if (firstParagraph) {
            paraNode.setProperty("entryParagraph", "true");
            firstParagraph = false;
        }

        cpg.addNode(paraNode);
        // Registered before the children are visited, so the map holds every paragraph by the time
        // the later CFG pass reads it.
        paragraphMap.put(paraName, paraNode);
        cpg.addEdge(programRoot, paraNode, CpgEdge.EdgeType.AST_PARENT_OF, null, line);

        if (currentParagraph != null) {
            cpg.addEdge(currentParagraph, paraNode,
                        CpgEdge.EdgeType.CFG_FALL_THROUGH, null, line);
        }

        // Statements visited below are attached to this paragraph by registerStatement.
        currentParagraph = paraNode;

        System.out.println("  [DEBUG-VISITOR] Visiting children of paragraph");
        visitChildren(ctx);
        // Cleared after the children, so statements reached outside any paragraph get no AST
        // parent edge.
        currentParagraph = null;

        System.out.println("  [DEBUG-VISITOR] Exiting visitParagraph");

        // Returns null instead of the children's result; callers here do not use the value.
        return null;

    }

    // ── Sentence/Statement handling ───────────────────────────────────────────
    @Override
    public Void visitSentence(Cobol85Parser.SentenceContext ctx) {
        System.out.println("  [DEBUG-VISITOR] visitSentence at line " + ctx.getStart().getLine());
        return visitChildren(ctx);
    }

    @Override
    public Void visitGoToStatement(Cobol85Parser.GoToStatementContext ctx) {
        // Upper-cased text is used only to find "GO TO"; the original text supplies the characters
        // after it.
        int line = ctx.getStart().getLine();
        String text = ctx.getText();
        String upperText = text.toUpperCase();

        System.out.println("  [DEBUG-VISITOR] Found GO TO statement at line " + line);
        System.out.println("  [DEBUG-VISITOR] Text: " + text);

        CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_GOTO, line);

        // The grammar is consulted first; for GO TO DEPENDING ON only the first listed procedure
        // is stored.
        String target = "";
        if (ctx.goToStatementSimple() != null) {
            target = ctx.goToStatementSimple().procedureName().getText().toUpperCase();
        } else if (ctx.goToDependingOnStatement() != null) {
            // Just get the first target if GO TO DEPENDING ON
            var procs = ctx.goToDependingOnStatement().procedureName();
            if (procs != null && !procs.isEmpty()) {
                target = procs.get(0).getText().toUpperCase();
            }
        }

        // Text parsing is used only when the grammar gave no name; if that also fails, target
        // stays empty and the CFG pass skips the node.
        if (target.isEmpty()) {
            // Fallback to text parsing
            int gotoIdx = upperText.indexOf("GO TO");
            if (gotoIdx >= 0) {
                // Skips the five characters of "GO TO", then drops a trailing period and keeps the
                // first word.
                String afterGoto = text.substring(gotoIdx + 5).trim();
                // Remove period if present
                if (afterGoto.endsWith(".")) {
                    afterGoto = afterGoto.substring(0, afterGoto.length() - 1);
                }
                // Take first word
                target = afterGoto.split("\\s+")[0].toUpperCase();
            }
        }

        stmtNode.setProperty("gotoTarget", target);
        System.out.println("  [DEBUG-VISITOR] GO TO target: " + target);

        // Children are not visited, so nothing beneath a GO TO creates further nodes.
        return null;
    }

    /**
     * Builds a STMT_MOVE node and the data-flow edges sending item → MOVE → each receiving item.
     */
    @Override
    public Void visitMoveStatement(Cobol85Parser.MoveStatementContext ctx) {
        int line = ctx.getStart().getLine();
        CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_MOVE, line);

        // Get the moveToStatement
        if (ctx.moveToStatement() != null) {
            Cobol85Parser.MoveToStatementContext moveCtx = ctx.moveToStatement();

            // Extract source
            String source = "";
            if (moveCtx.moveToSendingArea() != null) {
                // Upper-cased and stripped of a trailing period so it can match a dataItemMap key
                // exactly.
                source = moveCtx.moveToSendingArea().getText().toUpperCase().trim();
                // Remove period if present
                if (source.endsWith(".")) {
                    source = source.substring(0, source.length() - 1);
                }
            }
            stmtNode.setProperty("moveSource", source);
            System.out.println("  [DEBUG] MOVE source: " + source);

            // Extract destinations from children
            List<String> destinations = new ArrayList<>();
            // Only direct identifier children of the MOVE count as destinations; the sending area
            // is a separate child and is not picked up here.
            for (int i = 0; i < moveCtx.getChildCount(); i++) {
                ParseTree child = moveCtx.getChild(i);
                if (child instanceof Cobol85Parser.IdentifierContext) {
                    String dest = child.getText().toUpperCase().trim();
                    // Remove period if present
                    if (dest.endsWith(".")) {
                        dest = dest.substring(0, dest.length() - 1);
                    }
                    destinations.add(dest);
                    System.out.println("  [DEBUG] Found destination: " + dest);
                }
            }

            // Stored comma-joined, the form DfgBuilder splits to index which MOVE wrote which
            // variable.
            String dests = String.join(",", destinations);
            stmtNode.setProperty("moveDests", dests);
            System.out.println("  [DEBUG] MOVE destinations: " + dests);

            // Create DFG edge if source exists
            CpgNode srcNode = dataItemMap.get(source);
            if (srcNode != null) {
                cpg.addEdge(srcNode, stmtNode, CpgEdge.EdgeType.DFG_MOVE, source, line);
                System.out.println("  [DEBUG] Added DFG edge from " + source);
            } else {
                System.out.println("  [DEBUG] Source not found: " + source);
            }

            // Create DFG edges for destinations
            for (String dest : destinations) {
                CpgNode destNode = dataItemMap.get(dest);
                if (destNode != null) {
                    cpg.addEdge(stmtNode, destNode, CpgEdge.EdgeType.DFG_MOVE, dest, line);
                    System.out.println("  [DEBUG] Added DFG edge to " + dest);
                } else {
                    System.out.println("  [DEBUG] Destination not found: " + dest);
                }
            }
        }

        // Children are not visited, so identifiers inside the MOVE create no further nodes.
        return null;
    }

    /**
     * The first keyword match wins, and a keyword is found as a word of its own anywhere in the
     * text outside literals, so an IF holding a PERFORM is a PERFORM, while ADD in WS-ADD-COUNT or
     * READ in 'READ ERROR' is no keyword. The order of these checks therefore decides the node
     * type. Children are never visited here, and a MOVE statement is handed to visitMoveStatement
     * explicitly; an IF or READ holding a MOVE goes on to the branches below.
     */
    @Override
    public Void visitStatement(Cobol85Parser.StatementContext ctx) {
        // Used for the statement node, whichever branch registers it.
        int line = ctx.getStart().getLine();
        // The statement as it stands in the source, whitespace kept, so "AT END" and "STOP RUN"
        // match and a PERFORM or GO TO target ends at the next blank.
        String text = ctx.getStart().getInputStream().getText(
                Interval.of(ctx.getStart().getStartIndex(), ctx.getStop().getStopIndex()));
        // Upper-cased once so the branch tests and target extraction below compare against
        // upper-case keywords.
        String upperText = text.toUpperCase();
        // The same text with its literals emptied, once for all the keyword tests below
        String keywordText = upperText.replaceAll("'[^']*'|\"[^\"]*\"", "''");

        // Handle PERFORM statements
        if (hasKeyword(keywordText, "PERFORM")) {
            System.out.println("  [DEBUG-VISITOR] Found PERFORM statement at line " + line);
            System.out.println("  [DEBUG-VISITOR] Text: " + text);

            // The node is registered before parsing, so a PERFORM with no readable target still
            // appears without performTarget.
            CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_PERFORM, line);

            // The first word after PERFORM is the target: "PERFORM P200-CALC UNTIL X = 1" gives
            // "P200-CALC".
            if (!upperText.contains("THRU") && !upperText.contains("THROUGH")) {
                // Simple PERFORM - get the target
                int performIdx = upperText.indexOf("PERFORM") + 7;
                // The target comes from the original text past the keyword, and a trailing period
                // is removed from it.
                String remaining = text.substring(performIdx).trim();
                String[] words = remaining.split("\\s+");
                if (words.length > 0) {
                    String target = words[0];
                    if (target.endsWith(".")) {
                        target = target.substring(0, target.length() - 1);
                    }
                    stmtNode.setProperty("performTarget", target.toUpperCase());
                    System.out.println("  [DEBUG-VISITOR] PERFORM " + target);
                }
            } else {
                // PERFORM THRU - parse the range
                System.out.println("  [DEBUG-VISITOR] This is a PERFORM THRU statement");
                // The THRU positions are found in the upper-cased text, while the names are cut
                // from the original text and upper-cased afterwards.
                int performIdx = upperText.indexOf("PERFORM") + 7;
                int thruIdx = upperText.contains("THRU") ? upperText.indexOf("THRU") : upperText.indexOf("THROUGH");

                // For "PERFORM P100-INIT THRU P100-EXIT." thruIdx is 18, fromPart is P100-INIT and
                // thruPart starts at 22, giving P100-EXIT.
                if (performIdx > 0 && thruIdx > performIdx) {
                    String fromPart = text.substring(performIdx, thruIdx).trim();
                    String thruPart = text.substring(thruIdx + (upperText.contains("THRU") ? 4 : 7)).trim();

                    String[] fromWords = fromPart.split("\\s+");
                    String[] thruWords = thruPart.split("\\s+");

                    String fromPara = fromWords[0].toUpperCase();
                    String thruPara = thruWords[0].toUpperCase();

                    // Periods are stripped after the split, so a name ending the sentence loses
                    // its full stop.
                    if (fromPara.endsWith(".")) {
                        fromPara = fromPara.substring(0, fromPara.length() - 1);
                    }
                    if (thruPara.endsWith(".")) {
                        thruPara = thruPara.substring(0, thruPara.length() - 1);
                    }

                    stmtNode.setProperty("performTarget", fromPara);
                    stmtNode.setProperty("performThruTarget", thruPara);
                    System.out.println("  [DEBUG-VISITOR] PERFORM " + fromPara + " THRU " + thruPara);
                }
            }
            return null;

        } // Handle GO TO statements
        else if (hasKeyword(keywordText, "GO TO") || hasKeyword(keywordText, "GOTO")) {
            System.out.println("  [DEBUG-VISITOR] Found GO TO statement at line " + line);

            CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_GOTO, line);

            // "GO TO P900-EXIT" yields the target "P900-EXIT"; "GOTO" is the fallback spelling.
            int gotoIdx = upperText.indexOf("GO TO");
            if (gotoIdx < 0) {
                gotoIdx = upperText.indexOf("GOTO");
            }
            if (gotoIdx >= 0) {
                String afterGoto = text.substring(gotoIdx + (upperText.contains("GO TO") ? 5 : 4)).trim();
                if (afterGoto.endsWith(".")) {
                    afterGoto = afterGoto.substring(0, afterGoto.length() - 1);
                }
                // "GO TO P900-EXIT." gives gotoIdx 0, then " P900-EXIT." trimmed and stripped, so
                // the target is P900-EXIT.
                String target = afterGoto.split("\\s+")[0].toUpperCase();
                stmtNode.setProperty("gotoTarget", target);
                System.out.println("  [DEBUG-VISITOR] GO TO target: " + target);
            }
            return null;

        } // Handle MOVE statements
        else if (upperText.contains("MOVE") && upperText.contains("TO") && ctx.moveStatement() != null) {
            // Handed to the MOVE visitor so that its DFG edges get built; this test uses plain
            // substrings, not hasKeyword.
            return visitMoveStatement(ctx.moveStatement());

        } // Handle READ statements
        else if (hasKeyword(keywordText, "READ")) {
            CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_READ, line);
            // Both flags test the upper-cased text including literals, and are stored as "true" or
            // "false".
            stmtNode.setProperty("hasAtEnd", String.valueOf(upperText.contains("AT END")));
            stmtNode.setProperty("hasInvalidKey", String.valueOf(upperText.contains("INVALID KEY")));
            System.out.println("  [DEBUG-VISITOR] Found READ statement at line " + line);
            return null;

        } // Handle WRITE statements, REWRITE among them
        else if (hasKeyword(keywordText, "WRITE") || hasKeyword(keywordText, "REWRITE")) {
            // The lookbehind in hasKeyword rejects the E before WRITE in REWRITE, so REWRITE needs
            // its own test; both give STMT_WRITE.
            CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_WRITE, line);
            stmtNode.setProperty("hasInvalidKey", String.valueOf(upperText.contains("INVALID KEY")));
            System.out.println("  [DEBUG-VISITOR] Found WRITE statement at line " + line);
            return null;

        } // Handle DELETE statements
        else if (hasKeyword(keywordText, "DELETE")) {
            CpgNode stmtNode = registerStatement(CpgNode.NodeType.STMT_DELETE, line);
            stmtNode.setProperty("hasInvalidKey", String.valueOf(upperText.contains("INVALID KEY")));
            System.out.println("  [DEBUG-VISITOR] Found DELETE statement at line " + line);
            return null;

        } // Handle OPEN statements
        else if (hasKeyword(keywordText, "OPEN")) {
            // OPEN, CLOSE and ADD get bare nodes with no properties.
            registerStatement(CpgNode.NodeType.STMT_OPEN, line);
            return null;

        } // Handle CLOSE statements
        else if (hasKeyword(keywordText, "CLOSE")) {
            registerStatement(CpgNode.NodeType.STMT_CLOSE, line);
            return null;

        } // Handle ADD statements
        else if (hasKeyword(keywordText, "ADD")) {
            registerStatement(CpgNode.NodeType.STMT_ADD, line);
            return null;

        } // Handle STOP statements
        else if (hasKeyword(keywordText, "STOP RUN")) {
            // Only the exact words "STOP RUN" with one blank match; other STOP forms fall through
            // to STMT_OTHER.
            registerStatement(CpgNode.NodeType.STMT_STOP, line);
            return null;

        } // Handle DISPLAY statements
        else if (hasKeyword(keywordText, "DISPLAY")) {
            registerStatement(CpgNode.NodeType.STMT_DISPLAY, line);
            return null;

        } else {
            // Unrecognized statement - still register it
            System.out.println("  [DEBUG-VISITOR] Unrecognized statement at line " + line + ": " +
                    text.substring(0, Math.min(30, text.length())));
            // Every statement still gets a node, so statement counts per paragraph include
            // unrecognized ones; the log shows at most 30 characters.
            registerStatement(CpgNode.NodeType.STMT_OTHER, line);
            return null;
        }
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    /** The keyword as a word of its own, no letter, digit or hyphen beside it. */
    private static boolean hasKeyword(String keywordText, String keyword) {
        // The keyword goes into the regex unchanged, so it must contain no regex metacharacters;
        // the character class assumes upper-cased text, and "GO TO" needs exactly one blank.
        return Pattern.compile("(?<![A-Z0-9-])" + keyword + "(?![A-Z0-9-])").matcher(keywordText).find();
    }

    /**
     * Creates, stamps and adds a statement node, returning it so callers can set properties on it.
     */
    private CpgNode registerStatement(CpgNode.NodeType type, int line) {
        CpgNode stmtNode = CpgNode.ofStatement(programName, type, line);
        stmtNode.setSourceFile(sourceFile);
        cpg.addNode(stmtNode);
        // The parent edge depends on currentParagraph, which is set only while a named paragraph's
        // children are visited.
        if (currentParagraph != null) {
            cpg.addEdge(currentParagraph, stmtNode, CpgEdge.EdgeType.AST_PARENT_OF, null, line);
        }
        return stmtNode;
    }

    /**
     * Reads the integer level token; unparsable text falls through to the 77 check and then to 0.
     */
    private int parseLevelFromToken(Cobol85Parser.DataDescriptionEntryFormat1Context ctx) {
        if (ctx.INTEGERLITERAL() != null) {
            try { return Integer.parseInt(ctx.INTEGERLITERAL().getText().trim()); }
            catch (NumberFormatException ignored) {}
        }
        if (ctx.LEVEL_NUMBER_77() != null) return 77;
        return 0;
    }

    /**
     * Null means no data name, which makes the caller skip creating a node.
     */
    private String extractDataName(Cobol85Parser.DataDescriptionEntryFormat1Context ctx) {
        if (ctx.dataName() != null) return ctx.dataName().getText();
        return null;
    }
}
