package garvono.smells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Smell S6: Hardcoded Literals (Magic Numbers/Strings) Detector
 * 
 * Detects literal values embedded directly in PROCEDURE DIVISION code that should
 * be extracted as named constants. This includes magic numbers and hardcoded strings
 * that reduce code maintainability and introduce inconsistency risks.
 * 
 * Detection Criteria:
 *   - Numeric literals that are not part of an identifier
 *   - Non-blank string literals (quoted values) in executable statements
 * 
 * Context-Aware Filtering:
 *   - Figurative constants (ZERO, SPACE, etc.) and keywords are ignored
 *   - Common loop literals (1, 0, -1) on VARYING/UNTIL/TIMES lines
 *   - Single-digit literals on ADD/SUBTRACT/COMPUTE/MOVE lines
 * 
 * Severity Classification:
 *   - Strings: CRITICAL for 20+ characters, HIGH for 10-19, otherwise MEDIUM
 *   - Numbers: HIGH for values of 10000+, MEDIUM for 1000-9999, otherwise LOW
 */
public class S6_HardcodedLiteralsDetector {

    /**
     * Identifies this smell in every finding and in the report header; S6Report reuses both
     * constants.
     */
    private static final String SMELL_ID = "S6";
    private static final String SMELL_NAME = "Hardcoded Literals (Magic Numbers/Strings)";

    // Regex patterns for literal detection
    private static final Pattern NUMERIC_LITERAL = Pattern.compile("\\b([0-9]+(?:\\.[0-9]+)?)\\b");
    /**
     * Group 1 captures single-quoted text and group 2 double-quoted text, so exactly one of them
     * is non-null on a match. An empty pair such as '' yields "" rather than null.
     */
    private static final Pattern STRING_LITERAL = Pattern.compile("'([^']*)'|\"([^\"]*)\"");
    
    // COBOL figurative constants that are acceptable in compact contexts
    private static final Set<String> FIGURATIVE_CONSTANTS = Set.of(
        "ZERO", "ZEROS", "ZEROES", "SPACE", "SPACES", 
        "HIGH-VALUE", "HIGH-VALUES", "LOW-VALUE", "LOW-VALUES",
        "QUOTE", "QUOTES", "NULL", "NULLS"
    );

    // Context keywords where literals are acceptable
    private static final Set<String> KEYWORDS = Set.of(
        "IF", "ELSE", "ENDIF", "END-IF",
        "MOVE", "TO", "PERFORM", "THRU", "THROUGH",
        "GO", "GOTO", "STOP", "RUN",
        "DISPLAY", "ACCEPT", "COMPUTE", "ADD", "SUBTRACT", 
        "MULTIPLY", "DIVIDE", "READ", "WRITE", "REWRITE", 
        "DELETE", "OPEN", "CLOSE",
        "AND", "OR", "NOT",
        "TRUE", "FALSE",
        "VARYING", "UNTIL", "TIMES", "FROM", "BY",
        "INTO", "USING", "RETURNING"
    );

    // Loop-related literals that are acceptable
    private static final Set<String> LOOP_LITERALS = Set.of("1", "0", "-1");

    /**
     * Scan source code for hardcoded literals in PROCEDURE DIVISION.
     * 
     * @param sourceContent raw source code
     * @param programName name of the program being analyzed
     * @return report containing all detected magic literals
     */
    public S6Report detect(String sourceContent, String programName) {
        List<SmellFinding> findings = new ArrayList<>();
        List<LiteralMetrics> allMetrics = new ArrayList<>();

        System.out.println("  [S6] Scanning for hardcoded literals...");

        // Lines are split only on "\n". lineNum is therefore 1-based over the whole source, not
        // just over PROCEDURE DIVISION.
        String[] lines = sourceContent.split("\n");
        boolean inProcedureDivision = false;
        int literalCount = 0;
        int magicCount = 0;

        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String upperLine = line.toUpperCase();
            int lineNum = i + 1;

            // Track PROCEDURE DIVISION boundaries
            if (upperLine.contains("PROCEDURE DIVISION")) {
                // The flag is never cleared, so every line after the header is scanned. The header
                // line itself is skipped, which keeps its own text from producing literals.
                inProcedureDivision = true;
                continue;
            }

            // Only scan PROCEDURE DIVISION
            if (!inProcedureDivision) continue;

            // Skip empty lines, comments (an asterisk first, or in the indicator column 7), and
            // section/paragraph headers
            if (line.trim().isEmpty() || 
                upperLine.trim().startsWith("*") || (line.length() > 6 && line.charAt(6) == '*') ||
                line.trim().matches("^[A-Z0-9\\-]+\\.$")) {
                // The header test runs on the trimmed line in its original case, so only
                // upper-case names ending in a period count as headers. A lower-case paragraph
                // name is scanned for literals.
                continue;
            }

            // Extract literals from the line
            List<Literal> literals = extractLiterals(line, lineNum);
            
            for (Literal literal : literals) {
                // Counts every extracted literal, magic or not. This total is the denominator of
                // the percentage in the report summary.
                literalCount++;
                
                // Determine if this is a magic literal
                if (isMagicLiteral(literal, line, upperLine)) {
                    magicCount++;
                    
                    // Calculate metrics
                    LiteralMetrics metrics = new LiteralMetrics(
                        programName,
                        literal.value,
                        literal.type,
                        literal.lineNumber,
                        getContextDescription(line),
                        literal.length()
                    );
                    allMetrics.add(metrics);

                    // Determine severity (currently treating all as single occurrences)
                    Severity severity = determineSeverity(literal);
                    
                    // Create finding
                    findings.add(createFinding(metrics, severity, literal, line));

                    System.out.println("    Magic " + literal.type + ": '" + literal.value + "' at line " + literal.lineNumber);
                }
            }
        }

        // Sort findings by severity
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));

        System.out.println("  [S6] Total literals found: " + literalCount);
        System.out.println("  [S6] Magic literals detected: " + magicCount);

        return new S6Report(findings, allMetrics, literalCount);
    }

    /**
     * Extract all literals from a given line.
     */
    private List<Literal> extractLiterals(String line, int lineNumber) {
        List<Literal> literals = new ArrayList<>();
        
        // Extract numeric literals, with quoted text blanked out: a digit inside a string, as in
        // 'CODE 42', is part of the STRING only.
        Matcher numMatcher = NUMERIC_LITERAL.matcher(
                STRING_LITERAL.matcher(line).replaceAll(m -> " ".repeat(m.group().length())));
        while (numMatcher.find()) {
            String value = numMatcher.group(1);
            
            // Skip if it's part of a variable name or qualified name
            int start = numMatcher.start();
            int end = numMatcher.end();
            // \b also matches next to '-', '.', and spaces. An adjacent letter or digit excludes
            // the match, and so does a hyphen joining it to one, as in 1000-INIT or WS-ITEM-2.
            if (isIsolatedNumber(line, start, end)) {
                literals.add(new Literal(value, "NUMERIC", lineNumber));
            }
        }

        // Extract string literals
        Matcher strMatcher = STRING_LITERAL.matcher(line);
        while (strMatcher.find()) {
            // Group 1 is from single quotes, Group 2 is from double quotes
            String value = strMatcher.group(1);
            if (value == null) value = strMatcher.group(2);
            
            // Blank strings such as ' ' are not collected at all, so they never reach
            // literalCount.
            if (value != null && !value.isBlank()) {
                literals.add(new Literal(value, "STRING", lineNumber));
            }
        }

        return literals;
    }

    /**
     * Check if a number is isolated (not part of an identifier).
     */
    private boolean isIsolatedNumber(String text, int start, int end) {
        // Check character before
        if (start > 0) {
            char before = text.charAt(start - 1);
            if (Character.isLetterOrDigit(before)
                    || (before == '-' && start > 1 && Character.isLetterOrDigit(text.charAt(start - 2)))) {
                return false; // Part of identifier
            }
        }
        
        // Check character after
        if (end < text.length()) {
            char after = text.charAt(end);
            if (Character.isLetterOrDigit(after)
                    || (after == '-' && end + 1 < text.length() && Character.isLetterOrDigit(text.charAt(end + 1)))) {
                return false; // Part of identifier
            }
        }
        
        return true;
    }

    /**
     * Determine if a literal should be flagged as a magic literal based on context.
     */
    private boolean isMagicLiteral(Literal literal, String line, String upperLine) {
        // The figurative and keyword sets hold words, so in practice only a quoted string like
        // 'SPACES' or 'MOVE' can be excused by the next two checks.
        String upperValue = literal.value.toUpperCase();

        // Figurative constants in MOVE/comparison contexts are acceptable
        if (FIGURATIVE_CONSTANTS.contains(upperValue)) {
            return false;
        }

        // COBOL reserved keywords that match literal patterns
        if (KEYWORDS.contains(upperValue)) {
            return false;
        }

        // Common loop literals in PERFORM/VARYING contexts
        // Keywords count as words of their own, not inside a data name such as WS-TIMESTAMP.
        if (LOOP_LITERALS.contains(literal.value) && 
            upperLine.matches(".*(?<![A-Z0-9-])(VARYING|UNTIL|TIMES)(?![A-Z0-9-]).*")) {
            return false;
        }

        // Single-digit literals in arithmetic/MOVE statements with other operands
        if (literal.value.matches("[0-9]") && 
            upperLine.matches(".*(?<![A-Z0-9-])(ADD|SUBTRACT|COMPUTE|MOVE)(?![A-Z0-9-]).*")) {
            return false;
        }

        // All other literals are considered magic
        return true;
    }

    /**
     * Get a description of the context where the literal appears.
     */
    private String getContextDescription(String line) {
        String upper = line.toUpperCase();
        
        // Order decides the label when a line holds several keywords. "IF" is tested first and
        // also matches inside longer words.
        if (upper.contains("IF")) return "IF";
        if (upper.contains("MOVE")) return "MOVE";
        if (upper.contains("DISPLAY")) return "DISPLAY";
        if (upper.contains("COMPUTE")) return "COMPUTE";
        if (upper.contains("ADD")) return "ADD";
        if (upper.contains("SUBTRACT")) return "SUBTRACT";
        if (upper.contains("PERFORM")) return "PERFORM";
        
        return "STATEMENT";
    }

    /**
     * Determine severity based on literal characteristics.
     */
    private Severity determineSeverity(Literal literal) {
        // Strings are generally more problematic than numbers
        if (literal.type.equals("STRING")) {
            // The length is that of the text between the quotes. For example, 'CUSTOMER NOT FOUND'
            // has 18 characters and maps to HIGH.
            if (literal.length() >= 20) return Severity.CRITICAL;
            if (literal.length() >= 10) return Severity.HIGH;
            return Severity.MEDIUM;
        }

        // Numeric literals
        try {
            // Decimals such as "3.14" and integers too large for a long throw here and fall
            // through to LOW. 12000 maps to HIGH and 2500 to MEDIUM.
            long numValue = Long.parseLong(literal.value);
            // Large magic numbers are more suspicious
            if (numValue >= 10000) return Severity.HIGH;
            if (numValue >= 1000) return Severity.MEDIUM;
        } catch (NumberFormatException e) {
            // Not a pure integer
        }

        // Default for small or non-integer numbers
        return Severity.LOW;
    }

    /**
     * Create a SmellFinding for a magic literal.
     */
    private SmellFinding createFinding(LiteralMetrics m, Severity severity, Literal literal, String line) {
        String description = String.format(
            "Hardcoded %s literal '%s' found at line %d. " +
            "This magic value should be replaced with a named constant.",
            literal.type.toLowerCase(),
            literal.value,
            literal.lineNumber
        );

        String advice = String.format(
            "Refactor: Add 05 WS-%s CONSTANT VALUE '%s' to WORKING-STORAGE and replace usage.",
            getConstantName(literal.value),
            literal.value
        );

        // The values are embedded unescaped. S6Report.toMetricsCsvRows reads them back by
        // splitting on ';' and then on the first '=', all but literalValue, which may hold ';' and
        // is taken whole up to ";literalType=".
        String extraDetail = String.format(
            "literalValue=%s;literalType=%s;line=%d;context=%s;length=%d",
            literal.value,
            literal.type,
            literal.lineNumber,
            m.context,
            m.length
        );

        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(m.programName)
                .entityName("Line " + literal.lineNumber)
                .sourceFile(null)
                .lineStart(literal.lineNumber)
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }

    /**
     * Generate a suggested constant name from a literal value.
     */
    private String getConstantName(String literal) {
        // Remove special characters and quotes
        String cleaned = literal.replaceAll("[^A-Za-z0-9]", "_");
        // Prefixes names that would otherwise start with a digit. For example, "3.14" becomes
        // "3_14" and then "NUM_3_14", while 'Error msg' becomes "ERROR_MSG".
        if (cleaned.matches("^[0-9].*")) {
            cleaned = "NUM_" + cleaned;
        }
        return cleaned.toUpperCase();
    }

    // ═══════════════════════════════════════════════════════════════════════════════
    // INNER CLASSES
    // ═══════════════════════════════════════════════════════════════════════════════

    /**
     * Internal representation of a literal with its properties.
     */
    private static class Literal {
        final String value;
        final String type;
        final int lineNumber;

        Literal(String value, String type, int lineNumber) {
            this.value = value;
            this.type = type;
            this.lineNumber = lineNumber;
        }

        int length() {
            return value.length();
        }
    }

    /**
     * Internal metrics for a detected magic literal.
     */
    private static class LiteralMetrics {
        final String programName;
        final String literalValue;
        final String literalType;
        final int lineNumber;
        final String context;
        final int length;

        LiteralMetrics(String programName, String literalValue, String literalType,
                      int lineNumber, String context, int length) {
            this.programName = programName;
            this.literalValue = literalValue;
            this.literalType = literalType;
            this.lineNumber = lineNumber;
            this.context = context;
            this.length = length;
        }
    }

    /**
     * Report container for S6 detection results.
     */
    public static final class S6Report extends SmellReport {

        private final List<LiteralMetrics> allMetrics;
        private final int totalLiterals;

        S6Report(List<SmellFinding> findings, List<LiteralMetrics> allMetrics, int totalLiterals) {
            super(SMELL_ID, SMELL_NAME, findings);
            // Copies the list before wrapping it, so later changes to the caller's list do not
            // show through.
            this.allMetrics = Collections.unmodifiableList(new ArrayList<>(allMetrics));
            this.totalLiterals = totalLiterals;
        }

        @Override
        public int totalConstructsAnalyzed() {
            return totalLiterals;
        }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : Hardcoded Literals (S6)");
            lines.add("Scope         : Magic numbers/strings in PROCEDURE DIVISION");
            lines.add("Reference     : Fowler: Magic Number (1999)");
            // The expression is guarded so that zero literals print 0.0% instead of dividing by
            // zero. For example, 40 literals with 6 findings prints 15.0%.
            lines.add(String.format("Literals found: %d total, %d magic (%.1f%%)",
                    totalLiterals,
                    totalFindings(),
                    totalLiterals > 0 ? ((double) totalFindings() / totalLiterals * 100.0) : 0.0));
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            return "program,line,literalValue,literalType,context,length,severity";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            // Rows are rebuilt from each finding's extraDetail string rather than from allMetrics.
            return getFindings().stream()
                    .map(f -> {
                        String literalValue = f.getExtraDetail().substring("literalValue=".length(),
                                f.getExtraDetail().lastIndexOf(";literalType="));
                        String literalType = extractDetailField(f.getExtraDetail(), "literalType");
                        String context = extractDetailField(f.getExtraDetail(), "context");
                        String length = extractDetailField(f.getExtraDetail(), "length");

                        return String.format("%s,%d,%s,%s,%s,%s,%s",
                                csvEscape(f.getProgramName()),
                                f.getLineStart(),
                                csvEscape(literalValue),
                                literalType,
                                csvEscape(context),
                                length,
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
                // Wraps the field in quotes and doubles any embedded quote. For example, a"b
                // becomes "a""b".
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }
    }
}
