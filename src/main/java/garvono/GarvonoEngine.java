package garvono;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import garvono.antlr.Cobol85Lexer;
import garvono.antlr.Cobol85Parser;
import garvono.ast.CfgBuilder;
import garvono.ast.CpgBuilderVisitor;
import garvono.ast.DfgBuilder;
import garvono.cpg.CodePropertyGraph;
import garvono.io.CpgExporter;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * GarvonoEngine — the single entry point for building a Code Property Graph from
 * COBOL-85 source: AST, Control Flow Graph and Data Flow Graph over the
 * code property graph.
 *
 * <p>Typical usage:
 * <pre>{@code
 * GarvonoEngine engine = new GarvonoEngine()
 *     .addSourceFile(Path.of("src/main/cobol/CALCULATOR.cbl"))
 *     .setOutputDir(Path.of("output"));
 *
 * CodePropertyGraph cpg = engine.buildCpg();
 * }</pre>
 */
public class GarvonoEngine {

    /**
     * Files are parsed in insertion order, and duplicates are not filtered, so a path added twice
     * is parsed twice into the same graph.
     */
    private final List<Path> sourceFiles = new ArrayList<>();
    private final List<Path> copyPaths   = new ArrayList<>();
    /**
     * Fixed format is the default, so columns 1–6 and 73 onward are stripped unless a caller turns
     * this off.
     */
    private boolean          fixedFormat = true;
    private Path             outputDir   = null;   // null = no file output

    public GarvonoEngine addSourceFile(Path file) {
        sourceFiles.add(Objects.requireNonNull(file, "Source file must not be null"));
        return this;
    }

    /**
     * Walks the whole tree recursively and adds every file with a COBOL extension as its own
     * source; a copybook (.cpy) is no program, so its folder is added as a copy path instead. A
     * failed walk surfaces as IOException.
     */
    public GarvonoEngine addSourceDirectory(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.filter(p -> isCobolFile(p.toString()))
                .forEach(p -> {
                    if (p.toString().toLowerCase().endsWith(".cpy")) copyPaths.add(p.getParent());
                    else sourceFiles.add(p);
                });
        }
        return this;
    }

    public GarvonoEngine addCopyPath(Path path) {
        copyPaths.add(path);
        return this;
    }

    public GarvonoEngine setFixedFormat(boolean fixed) {
        this.fixedFormat = fixed;
        return this;
    }

    public GarvonoEngine setOutputDir(Path dir) {
        this.outputDir = dir;
        return this;
    }

    /**
     * Parse all registered source files, build the unified CPG, and optionally
     * export to output/cpg.json and output/cpg.graphml.
     */
    public CodePropertyGraph buildCpg() throws IOException {
        // With no sources this fails fast instead of returning an empty graph.
        if (sourceFiles.isEmpty()) {
            throw new IllegalStateException("No source files configured. Call addSourceFile() first.");
        }

        // One graph is shared by every file, so all AST, CFG and DFG nodes land together; each
        // call builds a fresh graph from all registered files.
        CodePropertyGraph cpg = new CodePropertyGraph();
        System.out.println("Garvono: building CPG for " + sourceFiles.size() + " source file(s)");

        // All ASTs are built before any CFG, and all CFGs before the DFG, because each stage reads
        // what the previous one added.
        List<CpgBuilderVisitor> visitors = new ArrayList<>();
        for (Path sourceFile : sourceFiles) {
            System.out.println("  Parsing: " + sourceFile.getFileName());
            visitors.add(parseAndBuildAst(sourceFile, cpg));
        }

        // Build CFG for all paragraphs
        for (CpgBuilderVisitor visitor : visitors) {
            // Each builder gets only the paragraph map of its own file's visitor.
            new CfgBuilder(cpg, visitor.getParagraphMap()).build();
        }

        // Build DFG
        // Runs once over the combined graph, after every file's CFG exists.
        new DfgBuilder(cpg).build();

        System.out.println("Garvono CPG complete: " + cpg);

        if (outputDir != null) {
            // The directory is created before either export writes into it; an existing directory
            // is accepted.
            Files.createDirectories(outputDir);
            CpgExporter exporter = new CpgExporter(cpg);
            exporter.exportJson(outputDir.resolve("cpg.json"));
            exporter.exportGraphMl(outputDir.resolve("cpg.graphml"));
            System.out.println("CPG exported to: " + outputDir);
        }

        return cpg;
    }

    // ── Internal ────────────────────────────────────────────────────

    private CpgBuilderVisitor parseAndBuildAst(Path sourceFile, CodePropertyGraph cpg)
            throws IOException {
        System.out.println("  [DEBUG] Reading file: " + sourceFile.toAbsolutePath());
        String source = Files.readString(sourceFile, StandardCharsets.UTF_8);
        System.out.println("  [DEBUG] File size: " + source.length() + " bytes");
        
        // Debug: Show first 300 characters of source
        System.out.println("  [DEBUG] First 300 chars: " + source.substring(0, Math.min(300, source.length())).replace("\n", "\\n"));
        
        // Debug: Check for specific sections in the raw source
        System.out.println("  [DEBUG] Looking for sections in file:");
        System.out.println("  [DEBUG] Contains IDENTIFICATION DIVISION: " + source.toUpperCase().contains("IDENTIFICATION DIVISION"));
        System.out.println("  [DEBUG] Contains DATA DIVISION: " + source.toUpperCase().contains("DATA DIVISION"));
        System.out.println("  [DEBUG] Contains PROCEDURE DIVISION: " + source.toUpperCase().contains("PROCEDURE DIVISION"));
        
        // Debug: Print line numbers where sections are found
        String[] lines = source.split("\n");
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].toUpperCase();
            if (line.contains("IDENTIFICATION DIVISION")) {
                System.out.println("  [DEBUG] IDENTIFICATION DIVISION found at line " + (i+1));
            }
            if (line.contains("DATA DIVISION")) {
                System.out.println("  [DEBUG] DATA DIVISION found at line " + (i+1));
            }
            if (line.contains("PROCEDURE DIVISION")) {
                System.out.println("  [DEBUG] PROCEDURE DIVISION found at line " + (i+1));
            }
        }
        
        // Store the original source before any preprocessing
        String originalSource = source;
        // Recorded before preprocessing so a DATA DIVISION lost to column stripping can be
        // noticed; the warning never stops the parse.
        boolean hasData = source.toUpperCase().contains("DATA DIVISION");
        
        if (fixedFormat) {
            System.out.println("  [DEBUG] Applying fixed format preprocessing");
            source = preprocessFixedFormat(source);
            System.out.println("  [DEBUG] After preprocessing, length: " + source.length());
            System.out.println("  [DEBUG] After preprocessing - Contains DATA DIVISION: " + source.toUpperCase().contains("DATA DIVISION"));
            System.out.println("  [DEBUG] After preprocessing - Contains PROCEDURE DIVISION: " + source.toUpperCase().contains("PROCEDURE DIVISION"));
            
            // Validate that sections weren't lost during preprocessing
            if (hasData && !source.toUpperCase().contains("DATA DIVISION")) {
                System.out.println("  [WARN] DATA DIVISION was lost during preprocessing!");
                System.out.println("  [WARN] Original first 500 chars: " + originalSource.substring(0, Math.min(500, originalSource.length())));
                System.out.println("  [WARN] Preprocessed first 500 chars: " + source.substring(0, Math.min(500, source.length())));
            }
        }

        // Syntax errors are collected, not thrown; the visitor still walks whatever tree the
        // parser recovered. Characters the lexer cannot match are collected too.
        SyntaxErrorCollector errorCollector = new SyntaxErrorCollector(sourceFile.toString());
        CharStream charStream = CharStreams.fromString(source);
        Cobol85Lexer lexer = new Cobol85Lexer(charStream);
        // Removes ANTLR's default console listener from the lexer.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorCollector);

        CommonTokenStream tokens = new CommonTokenStream(lexer);
        // Lexes the whole input up front so size() counts every token, EOF included.
        tokens.fill();  // force complete tokenization
        System.out.println("  [DEBUG] Number of tokens: " + tokens.size());
        
        // Debug: Show first 20 tokens
        if (tokens.size() > 0) {
            System.out.println("  [DEBUG] First 20 tokens:");
            for (int i = 0; i < Math.min(20, tokens.size()); i++) {
                Token t = tokens.get(i);
                String tokenText = t.getText().replace("\n", "\\n").replace("\r", "\\r");
                System.out.println("    Token " + i + ": type=" + t.getType() + ", text='" + tokenText + "'");
            }
        }

        Cobol85Parser parser = new Cobol85Parser(tokens);
        parser.removeErrorListeners();
        parser.addErrorListener(errorCollector);

        System.out.println("  [DEBUG] Parsing programUnit...");
        ParseTree tree = parser.programUnit();
        System.out.println("  [DEBUG] Parse tree created.");
        
        // Debug: Print parse tree string (first 500 chars)
        System.out.println("  [DEBUG] Parse tree string (first 500 chars): " + 
            tree.toStringTree(parser).substring(0, Math.min(500, tree.toStringTree(parser).length())));
        
        if (errorCollector.hasErrors()) {
            System.out.println("  [DEBUG] Parse errors: " + errorCollector.getSummary());
        } else {
            System.out.println("  [DEBUG] No parse errors");
        }

        CpgBuilderVisitor visitor = new CpgBuilderVisitor(cpg, sourceFile.toString());
        System.out.println("  [DEBUG] Starting visitor traversal...");
        visitor.visit(tree);
        System.out.println("  [DEBUG] Visitor traversal complete");
        return visitor;
    }

    /**
     * COBOL fixed format: columns 1–6 are line numbers, column 7 is the indicator,
     * columns 8–72 are code, columns 73+ are ignored.
     *
     * <p>This method strips the first 6 characters and everything after column 72,
     * keeping the indicator followed by the code area.
     */
    private String preprocessFixedFormat(String source) {
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty strings, so the output has exactly one "\n" per input
        // line and parse-error line numbers still match the file. CRLF and LF input are both
        // split; output is always LF.
        String[] lines = source.split("\r?\n", -1); // Split but keep empty trailing lines
        
        System.out.println("  [DEBUG] Preprocessing " + lines.length + " lines");
        
        for (int lineNum = 0; lineNum < lines.length; lineNum++) {
            String line = lines[lineNum];
            
            // A line under 7 characters has no indicator column: it holds at most the sequence
            // area, so only its newline is kept.
            if (line.length() < 7) {
                sb.append("\n");
                continue;
            }
            
            // Extract areas
            String indicator = line.substring(6, 7);  // column 7 (indicator)
            // substring(7, 72) is the 65 characters of columns 8–72. Example: "000100 PROCEDURE
            // DIVISION." becomes " PROCEDURE DIVISION.", the leading space being the blank
            // indicator.
            String codeArea = line.length() > 72 ? 
                          line.substring(7, 72) : 
                          line.substring(7);      // columns 8-72
            
            // If the line has content in the code area, keep it
            if (codeArea.trim().length() > 0) {
                // The indicator stays in front of its code, so a "*" or "-" in column 7 still
                // reaches the lexer.
                sb.append(indicator).append(codeArea).append("\n");
            } else if (indicator.trim().length() > 0) {
                // Line has only indicator or comment marker
                sb.append(indicator).append("\n");
            } else {
                // Line is empty or only spaces
                sb.append("\n");
            }
        }
        
        return sb.toString();
    }

    /**
     * Only the suffix is checked, ignoring case.
     */
    private static boolean isCobolFile(String path) {
        String lower = path.toLowerCase();
        return lower.endsWith(".cbl") || lower.endsWith(".cob")
            || lower.endsWith(".cobol")  || lower.endsWith(".cpy");
    }

    /** Collects syntax errors for post-parse reporting. */
    private static class SyntaxErrorCollector extends BaseErrorListener {
        private final String sourceFile;
        private final List<String> errors = new ArrayList<>();

        SyntaxErrorCollector(String sourceFile) {
            this.sourceFile = sourceFile;
        }

        @Override
        public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol,
                                int line, int charPositionInLine, String msg,
                                RecognitionException e) {
            // Gives entries like "CALC.cbl:12:7: msg"; ANTLR lines are 1-based and positions
            // 0-based.
            errors.add(String.format("%s:%d:%d: %s", sourceFile, line, charPositionInLine, msg));
        }

        boolean hasErrors() { return !errors.isEmpty(); }
        /**
         * Only the first five errors appear, joined with "; ".
         */
        String  getSummary() { return String.join("; ", errors.subList(0, Math.min(5, errors.size()))); }
    }

    // ── Exceptions ───────────────────────────────────────────────────

    public static class CpgBuildException extends RuntimeException {
        public CpgBuildException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
