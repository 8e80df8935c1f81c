/*
 * Finds MOVE statements in a COBOL source file whose source and target PIC clauses can lose or
 * change data, and turns each problem into an S11 smell finding. detect reads the whole file and
 * builds an uppercase name-to-picture map from the declarations. It then collects MOVE source and
 * target pairs. For both steps a regex is tried first, and a line-by-line fallback runs only when
 * the regex finds nothing. Each MOVE whose two names are both declared goes through independent
 * checks (alpha/numeric, sign, integer width, decimal scale, edited target), so one MOVE can give
 * several findings. Findings are sorted by severity and wrapped in an ImplicitTypeCoercionReport
 * together with the number of MOVEs parsed, while progress is printed to standard output.
 */
package garvono.smells;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no instance fields, only static constants, so one instance can run detect on any number of
 * files.
 */
public class ImplicitTypeCoercionDirectDetector {

    /**
     * Tags every finding built here; the report class declares the same id and name separately.
     */
    private static final String SMELL_ID   = "S11";
    private static final String SMELL_NAME = "Implicit Type Coercion";

    /**
     * Loss thresholds in digits: a truncation losing at least this many decimal places (scale) or
     * integer digits (width) is CRITICAL, and a smaller loss is HIGH.
     */
    private static final int CRITICAL_SCALE_LOSS = 3;
    private static final int CRITICAL_WIDTH_LOSS = 3;

    // Regex for variable declarations in DATA DIVISION: the picture is one word, so a VALUE or
    // USAGE clause after it is left out
    private static final Pattern DATA_PATTERN = Pattern.compile(
            "\\d+\\s+([A-Z0-9\\-]+)\\s+PIC\\s+([A-Z0-9\\(\\),\\-\\.\\$\\,V]+?)\\.?(?:\\s|$)",
            Pattern.CASE_INSENSITIVE);

    // Regex for MOVE statements
    private static final Pattern MOVE_PATTERN = Pattern.compile(
            "MOVE\\s+([A-Z0-9\\-]+)\\s+TO\\s+([A-Z0-9\\-]+)",
            Pattern.CASE_INSENSITIVE);

    /**
     * Files.readString decodes as UTF-8, so unreadable files and invalid UTF-8 bytes both surface
     * as IOException to the caller; when nothing is found the report still comes back, with an
     * empty finding list.
     */
    public ImplicitTypeCoercionReport detect(Path sourceFile, String programName)
            throws IOException {

        String content = Files.readString(sourceFile);

        System.out.println("  [S-ITC] File content preview:");
        // Echoes at most the first 500 characters, indenting each continuation line by two spaces
        // to line up with the log prefix.
        System.out.println("  " + content.substring(0, Math.min(500, content.length())).replace("\n", "\n  "));

        // Step 1: Parse DATA DIVISION to get variable declarations
        Map<String, VariableInfo> variables = parseDataDeclarations(content);
        System.out.println("  [S-ITC] Found " + variables.size() + " variable declarations");

        // Step 2: Parse MOVE statements
        List<MoveStatement> moves = parseMoveStatements(content);
        System.out.println("  [S-ITC] Found " + moves.size() + " MOVE statements");

        // Step 3: Analyze each MOVE for coercion violations
        List<SmellFinding> findings = new ArrayList<>();

        for (MoveStatement move : moves) {
            System.out.println("    Analyzing: " + move.source + " TO " + move.destination +
                    " at line " + move.lineNumber);

            // Both lookups use uppercase keys, because declaration names and MOVE names are
            // uppercased when parsed, so letter case in the source does not matter; a name never
            // declared with a PIC, such as a literal or a group item, skips the MOVE without a
            // finding.
            VariableInfo source = variables.get(move.source);
            VariableInfo target = variables.get(move.destination);

            if (source == null) {
                System.out.println("      Source '" + move.source + "' not found in DATA DIVISION");
                continue;
            }

            if (target == null) {
                System.out.println("      Target '" + move.destination + "' not found in DATA DIVISION");
                continue;
            }

            System.out.println("      Source PIC: " + source.pic + ", Target PIC: " + target.pic);

            // Each violation becomes its own finding, so a MOVE of S9(5)V99 into 9(3)V9 adds
            // three: signed to unsigned, integer truncation 5 to 3 and decimal truncation 2 to 1,
            // all HIGH.
            List<CoercionViolation> violations = analyzeCoercion(source, target, move.lineNumber);
            for (CoercionViolation v : violations) {
                System.out.println("      VIOLATION: " + v.kind + " - " + v.message);
                findings.add(buildFinding(programName, sourceFile.toString(), move, source, target, v));
            }
        }

        // List.sort is stable, so findings follow the declaration order of Severity and keep MOVE
        // order within one level.
        findings.sort(Comparator.comparing(SmellFinding::getSeverity,
                Comparator.comparingInt(Enum::ordinal)));

        System.out.println("  [S-ITC] Total violations: " + findings.size());

        // The construct count is every parsed MOVE, including those skipped because a name was not
        // declared.
        return new ImplicitTypeCoercionReport(programName, findings, moves.size());
    }

    // Parse DATA DIVISION for variable declarations
    private Map<String, VariableInfo> parseDataDeclarations(String content) {
        // Insertion-ordered; a name declared twice keeps its first position but takes the later
        // picture and line, since put overwrites the value.
        Map<String, VariableInfo> variables = new LinkedHashMap<>();
        Matcher matcher = DATA_PATTERN.matcher(content);

        int matchCount = 0;
        while (matcher.find()) {
            matchCount++;
            String name = matcher.group(1).toUpperCase().trim();
            String pic = matcher.group(2).toUpperCase().trim();
            int lineNumber = getLineNumber(content, matcher.start());
            // Clean up PIC string
            pic = pic.replaceAll("\\s+", "");
            variables.put(name, new VariableInfo(name, pic, lineNumber));
            System.out.println("    Found variable: " + name + " PIC " + pic + " at line " + lineNumber);
        }

        // The fallback runs only when the regex matched nothing at all, so a single matching
        // declaration disables it for the whole file.
        if (matchCount == 0) {
            System.out.println("    No DATA declarations found! Checking if file has DATA DIVISION...");
            if (content.toUpperCase().contains("DATA DIVISION")) {
                System.out.println("    DATA DIVISION found but no matches. Trying line-by-line...");
                // Fallback: look for common PIC patterns line by line
                String[] lines = content.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].trim();
                    if (line.toUpperCase().contains("PIC") &&
                            !line.toUpperCase().contains("PROCEDURE DIVISION")) {
                        System.out.println("      Line " + (i+1) + ": " + line);
                        // Try to extract manually
                        String[] parts = line.split("\\s+");
                        // Takes the word before PIC as the name and the word after it as the
                        // picture with every period removed, so 05 AMT PIC 9(5). gives AMT and
                        // 9(5); a PIC at either end of the line is passed over.
                        for (int j = 0; j < parts.length; j++) {
                            if (parts[j].toUpperCase().equals("PIC")) {
                                if (j > 0 && j+1 < parts.length) {
                                    String varName = parts[j-1];
                                    String picVal = parts[j+1].replace(".", "");
                                    variables.put(varName.toUpperCase(),
                                            new VariableInfo(varName.toUpperCase(), picVal.toUpperCase(), i+1));
                                    System.out.println("      Manually added: " + varName + " PIC " + picVal);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        return variables;
    }

    // Parse MOVE statements
    private List<MoveStatement> parseMoveStatements(String content) {
        List<MoveStatement> moves = new ArrayList<>();
        Matcher matcher = MOVE_PATTERN.matcher(content);

        int matchCount = 0;
        // Each match keeps only the first name after TO, and a source made of anything but
        // letters, digits and hyphens, such as a quoted literal, does not match; names are
        // uppercased so they hit the declaration keys.
        while (matcher.find()) {
            matchCount++;
            String source = matcher.group(1).toUpperCase().trim();
            String dest = matcher.group(2).toUpperCase().trim();
            int lineNumber = getLineNumber(content, matcher.start());
            moves.add(new MoveStatement(source, dest, lineNumber));
            System.out.println("    Found MOVE: " + source + " TO " + dest + " at line " + lineNumber);
        }

        // As with declarations, this fallback runs only when the regex found no MOVE anywhere in
        // the file.
        if (matchCount == 0) {
            System.out.println("    No MOVE statements found via regex. Checking file content...");
            // Fallback: look for MOVE keyword
            if (content.toUpperCase().contains("MOVE")) {
                System.out.println("    'MOVE' keyword found but pattern didn't match. Looking manually...");
                String[] lines = content.split("\n");
                for (int i = 0; i < lines.length; i++) {
                    String line = lines[i].toUpperCase();
                    if (line.contains("MOVE") && line.contains("TO")) {
                        System.out.println("      Line " + (i+1) + ": " + lines[i]);
                        // Try manual extraction
                        int moveIdx = line.indexOf("MOVE");
                        int toIdx = line.indexOf("TO", moveIdx);
                        if (moveIdx >= 0 && toIdx > moveIdx) {
                            String afterMove = line.substring(moveIdx + 4, toIdx).trim();
                            String afterTo = line.substring(toIdx + 2).trim();
                            // Remove a trailing period
                            if (afterTo.endsWith(".")) {
                                afterTo = afterTo.substring(0, afterTo.length()-1);
                            }
                            String source = afterMove.split("\\s+")[0];
                            String dest = afterTo.split("\\s+")[0];
                            moves.add(new MoveStatement(source, dest, i+1));
                            System.out.println("      Manually added: " + source + " TO " + dest);
                        }
                    }
                }
            }
        }

        return moves;
    }

    /**
     * Counts the newlines before position and adds one, so any offset on the first line gives 1;
     * each call rescans the text from its start.
     */
    private int getLineNumber(String content, int position) {
        return (int) content.substring(0, position).chars().filter(ch -> ch == '\n').count() + 1;
    }

    /**
     * Checks are independent and appended in a fixed order, so one MOVE can yield several kinds;
     * ALPHABETIC and UNKNOWN pictures never trigger the kind-based checks, though the width and
     * scale checks still apply to them.
     */
    private List<CoercionViolation> analyzeCoercion(VariableInfo src, VariableInfo tgt, int lineNumber) {
        List<CoercionViolation> violations = new ArrayList<>();

        PicKind srcKind = classify(src.pic);
        PicKind tgtKind = classify(tgt.pic);

        // Alpha → Numeric
        if (srcKind == PicKind.ALPHANUMERIC && isNumericKind(tgtKind)) {
            violations.add(new CoercionViolation(CoercionKind.ALPHA_TO_NUMERIC, Severity.HIGH,
                    src.pic, tgt.pic,
                    "Alphanumeric → Numeric conversion risk (SOC7 abend if non-numeric characters present).",
                    lineNumber));
        }

        // Numeric → Alpha
        if (isNumericKind(srcKind) && tgtKind == PicKind.ALPHANUMERIC) {
            violations.add(new CoercionViolation(CoercionKind.NUMERIC_TO_ALPHA, Severity.MEDIUM,
                    src.pic, tgt.pic,
                    "Numeric → Alphanumeric conversion - arithmetic capability lost.",
                    lineNumber));
        }

        // Signed → Unsigned
        if (isNumericKind(srcKind) && isNumericKind(tgtKind)) {
            // Sign means a leading S on the stored picture, as in S9(5).
            if (isSigned(src.pic) && !isSigned(tgt.pic)) {
                violations.add(new CoercionViolation(CoercionKind.SIGNED_TO_UNSIGNED, Severity.HIGH,
                        src.pic, tgt.pic,
                        "Signed → Unsigned conversion - negative values become positive.",
                        lineNumber));
            }
        }

        // Integer truncation
        int srcInt = integerDigits(src.pic);
        int tgtInt = integerDigits(tgt.pic);
        // Runs whatever the kinds are, but a side with no 9 before V counts 0 digits, so an X(10)
        // source never reports here and a target with no integer digits, such as V99, is skipped
        // by the tgtInt > 0 test.
        if (srcInt > tgtInt && tgtInt > 0) {
            int loss = srcInt - tgtInt;
            // For example 9(7) into 9(4) loses 3 digits, which reaches CRITICAL_WIDTH_LOSS, so it
            // is CRITICAL; 9(5) into 9(4) loses 1 and is HIGH.
            violations.add(new CoercionViolation(CoercionKind.INTEGER_TRUNCATION,
                    loss >= CRITICAL_WIDTH_LOSS ? Severity.CRITICAL : Severity.HIGH,
                    src.pic, tgt.pic,
                    String.format("Integer truncation: losing %d digit(s) (%d → %d digits)",
                            loss, srcInt, tgtInt), lineNumber));
        }

        // Decimal truncation
        int srcScale = decimalDigits(src.pic);
        int tgtScale = decimalDigits(tgt.pic);
        // Also independent of kind: a target without V has scale 0, so 9(3)V99 into X(10) reports
        // a decimal truncation (loss 2, HIGH) next to the numeric-to-alpha violation.
        if (srcScale > tgtScale) {
            int loss = srcScale - tgtScale;
            violations.add(new CoercionViolation(CoercionKind.DECIMAL_TRUNCATION,
                    loss >= CRITICAL_SCALE_LOSS ? Severity.CRITICAL : Severity.HIGH,
                    src.pic, tgt.pic,
                    String.format("Decimal truncation: losing %d decimal place(s) (%d → %d)",
                            loss, srcScale, tgtScale), lineNumber));
        }

        // Numeric → Edited
        if (isNumericKind(srcKind) && tgtKind == PicKind.EDITED) {
            violations.add(new CoercionViolation(CoercionKind.NUMERIC_TO_EDITED, Severity.MEDIUM,
                    src.pic, tgt.pic,
                    "Numeric → Edited picture - formatting applied, arithmetic operations no longer possible.",
                    lineNumber));
        }

        return violations;
    }

    private SmellFinding buildFinding(String program, String sourceFile,
                                      MoveStatement move,
                                      VariableInfo src, VariableInfo tgt,
                                      CoercionViolation v) {
        // The report splits this string on ';' and then on the first '=', so these keys must match
        // the names it looks up, and no value may contain ';'.
        String extraDetail = String.format(
                "coercionKind=%s;srcPic=%s;tgtPic=%s;srcVar=%s;tgtVar=%s;line=%d",
                v.kind.name(), src.pic, tgt.pic, src.name, tgt.name, v.lineNumber);

        String advice = buildAdvice(v, src.name, tgt.name);

        // lineStart is the line of the MOVE, not of either declaration.
        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(program)
                .entityName("MOVE " + src.name + " TO " + tgt.name)
                .sourceFile(sourceFile)
                .lineStart(v.lineNumber)
                .severity(v.severity)
                .description(v.message)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }

    private String buildAdvice(CoercionViolation v, String srcName, String tgtName) {
        // A switch expression over the enum with no default must cover every CoercionKind, so a
        // new kind does not compile until it has advice here.
        return switch (v.kind) {
            case ALPHA_TO_NUMERIC ->
                    String.format("Add IF NUMERIC guard or FUNCTION NUMVAL before moving '%s' into '%s' to prevent SOC7 abend.",
                            srcName, tgtName);
            case NUMERIC_TO_ALPHA ->
                    String.format("Introduce a separate display working-storage item for '%s'; keep arithmetic on numeric field '%s'.",
                            tgtName, srcName);
            case SIGNED_TO_UNSIGNED ->
                    String.format("Declare '%s' as PIC S9(n) to preserve sign, or add IF '%s' < 0 guard before the MOVE.",
                            tgtName, srcName);
            // v.srcPic fills the third slot so the advice quotes the source picture, for example
            // 9(7).
            case INTEGER_TRUNCATION ->
                    String.format("Expand '%s' integer digit count to match '%s' (%s), or validate range with 88-level condition.",
                            tgtName, srcName, v.srcPic);
            case DECIMAL_TRUNCATION ->
                    String.format("Align decimal scale of '%s' to '%s', or use COMPUTE %s ROUNDED = %s to make rounding explicit.",
                            tgtName, srcName, tgtName, srcName);
            case NUMERIC_TO_EDITED ->
                    "Store the numeric value in a numeric field first, then MOVE to edited field for display only.";
        };
    }


    // Inner helper classes & PIC analysis

    static class VariableInfo {
        /**
         * Uppercase data name, also its key in the declarations map.
         */
        String name;
        /**
         * Uppercase picture as parsed, with whitespace and the closing period gone, for example
         * S9(5)V99.
         */
        String pic;
        /**
         * 1-based line of the declaration.
         */
        int lineNumber;

        VariableInfo(String name, String pic, int lineNumber) {
            this.name = name;
            this.pic = pic;
            this.lineNumber = lineNumber;
        }
    }

    static class MoveStatement {
        /**
         * Uppercase name after MOVE, looked up in the declarations map.
         */
        String source;
        /**
         * Uppercase first name after TO; any further receivers are not captured.
         */
        String destination;
        int lineNumber;

        MoveStatement(String source, String destination, int lineNumber) {
            this.source = source;
            this.destination = destination;
            this.lineNumber = lineNumber;
        }
    }

    // PIC kind
    enum PicKind { NUMERIC, NUMERIC_DECIMAL, ALPHANUMERIC, ALPHABETIC, EDITED, UNKNOWN }

    /**
     * Repeat counts are dropped first, so X(9) is ALPHANUMERIC. Then the first matching character
     * wins, in the order V, 9, X, A, then editing symbols. Any picture with V is NUMERIC_DECIMAL,
     * and one with a 9 is NUMERIC even if it also has editing symbols.
     */
    private PicKind classify(String pic) {
        // A null picture is UNKNOWN and so triggers none of the kind checks.
        if (pic == null) return PicKind.UNKNOWN;
        pic = pic.replaceAll("\\(\\d+\\)", "");
        if (pic.contains("V"))  return PicKind.NUMERIC_DECIMAL;
        if (pic.contains("9"))  return PicKind.NUMERIC;
        if (pic.contains("X"))  return PicKind.ALPHANUMERIC;
        if (pic.contains("A"))  return PicKind.ALPHABETIC;
        if (pic.contains("Z") || pic.contains(",") || pic.contains(".") ||
                pic.contains("B") || pic.contains("0"))
            return PicKind.EDITED;
        // Pictures made only of other symbols, such as $$$ or ---, end up here.
        return PicKind.UNKNOWN;
    }

    private boolean isNumericKind(PicKind k) {
        // Plain and V pictures both count as numeric for the kind checks.
        return k == PicKind.NUMERIC || k == PicKind.NUMERIC_DECIMAL;
    }

    private boolean isSigned(String pic) {
        return pic != null && pic.startsWith("S");
    }

    private int integerDigits(String pic) {
        if (pic == null) return 0;
        // Only the part before the implied decimal point holds integer digits
        int vIdx = pic.indexOf('V');
        // For 9(4)V99 only 9(4) is scanned, giving 4; without V the whole picture is scanned, so
        // 999 gives 3.
        return countDigits(vIdx >= 0 ? pic.substring(0, vIdx) : pic, '9');
    }

    private int decimalDigits(String pic) {
        // Counts 9s after the first V, so S9(3)V9(2) gives 2 and V99 gives 2; a picture without V
        // has scale 0.
        if (pic == null || !pic.contains("V")) return 0;
        return countDigits(pic.substring(pic.indexOf('V') + 1), '9');
    }

    // Counts occurrences of c; a repeat count such as 9(5) is returned as soon as it is seen
    private int countDigits(String s, char c) {
        // A repeat count 9(n) returns n immediately, ignoring any 9s counted before it. A
        // non-numeric count falls through and scanning continues. For example 9(4) gives 4 and V99
        // after the split gives 2. The repeat count of another symbol, as in X(9), holds no digit.
        s = s.replaceAll("(?<!" + c + ")\\(\\d+\\)", "");
        int cnt = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == c) {
                cnt++;
            } else if (s.charAt(i) == '(' && i > 0 && s.charAt(i - 1) == c) {
                int end = s.indexOf(')', i);
                if (end > i) {
                    try {
                        return Integer.parseInt(s.substring(i + 1, end));
                    } catch (NumberFormatException ignored) {}
                }
            }
        }
        return cnt;
    }

    // Coercion taxonomy

    enum CoercionKind {
        /**
         * Constant names are written into extraDetail with name() and matched as strings by the
         * report's friendlyKind, so a rename changes both the CSV and the summary text.
         */
        ALPHA_TO_NUMERIC,
        NUMERIC_TO_ALPHA,
        SIGNED_TO_UNSIGNED,
        INTEGER_TRUNCATION,
        DECIMAL_TRUNCATION,
        NUMERIC_TO_EDITED
    }

    /**
     * One failed check; its severity is set by analyzeCoercion and copied unchanged into the
     * finding.
     */
    static class CoercionViolation {
        final CoercionKind kind;
        final Severity severity;
        final String srcPic;
        final String tgtPic;
        final String message;
        final int lineNumber;

        CoercionViolation(CoercionKind kind, Severity severity,
                          String srcPic, String tgtPic, String message, int lineNumber) {
            this.kind = kind;
            this.severity = severity;
            this.srcPic = srcPic;
            this.tgtPic = tgtPic;
            this.message = message;
            this.lineNumber = lineNumber;
        }
    }
}
