/*
 * Finds COBOL copybooks that a program includes but never uses. detect scans the program text for
 * COPY statements and collects every non-keyword word of the source as a referenced name. For each
 * COPY it then finds the copybook file on disk, reads its PIC field names and compares the two
 * sets. A copybook with fields but none named in the source becomes a finding whose severity grows
 * with its field count, and every parsed copybook yields metrics. Findings and metrics go into an
 * S8CopyReport, which builds summary lines and CSV rows partly by reading back the key=value
 * detail string each finding carries.
 */
package garvono.smells;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import garvono.cpg.CodePropertyGraph;
import garvono.cpg.CpgNode;

/**
 * S8-COPY-MEMBER — Unused COPY Member (reported as smell S9).
 *
 * Finds COPY statements in the source, parses the fields of each copybook
 * and reports copybooks none of whose fields are referenced in the program.
 */
public class S8_UnusedCopyMemberDetector {

    /**
     * Both constants go to the report's superclass and to every finding, so a report and its
     * findings always carry the same id and name.
     */
    private static final String SMELL_ID   = "S9";
    private static final String SMELL_NAME = "Unused COPY Member";

    /**
     * Read only by the no-argument collectReferencedFields; detect itself works on the raw source
     * text.
     */
    private final CodePropertyGraph cpg;
    /**
     * Directory tried first when findCopybookFile resolves a member, ahead of the fixed relative
     * fallbacks.
     */
    private final Path copybookPath;

    /**
     * Not anchored, so the first COPY word anywhere on a line matches; comment lines and literals
     * are taken out before. The name stops at the first character that is not a letter, digit or
     * hyphen, so a trailing period is left out.
     */
    private static final Pattern COPY_PATTERN =
        Pattern.compile("COPY\\s+([A-Z0-9\\-]+)", Pattern.CASE_INSENSITIVE);

    /**
     * A copybook line counts as a field only when a level number, a name and PIC follow one
     * another from its start, e.g. "  05 CUST-NAME PIC X(30)." gives CUST-NAME. Group items
     * without PIC, and lines with other clauses between name and PIC, give nothing. Because
     * nothing must follow PIC, PICTURE matches too.
     */
    private static final Pattern FIELD_PATTERN =
        Pattern.compile("^\\s*(\\d+)\\s+([A-Z0-9\\-]+)\\s+PIC", Pattern.CASE_INSENSITIVE);

    /**
     * The graph is required; the copybook directory is stored as given.
     */
    public S8_UnusedCopyMemberDetector(CodePropertyGraph cpg, Path copybookPath) {
        this.cpg = Objects.requireNonNull(cpg, "CPG must not be null");
        this.copybookPath = copybookPath;
    }

    // ══════════════════════════════════════════════════════════════════════
    // MAIN DETECT METHOD
    // ══════════════════════════════════════════════════════════════════════

    public S8CopyReport detect(String sourceContent, String sourceFilePath, String programName) {
        System.out.println("  [S8-COPY] DETECT METHOD CALLED for program: " + programName);
        System.out.println("  [S8-COPY] Source file path: " + sourceFilePath);
        // Findings are made only for copybooks with no used field, while metrics cover every
        // copybook that yielded at least one field.
        List<SmellFinding> findings = new ArrayList<>();
        List<CopyMemberMetrics> allMetrics = new ArrayList<>();
        
        // Step 1: Find all COPY statements in source
        List<CopyStatement> copyStatements = findCopyStatements(sourceContent, sourceFilePath);
        System.out.println("  [S8-COPY] Found " + copyStatements.size() + " COPY statement(s)");
        System.out.println("    [DEBUG] Looking for copybooks in: " + copybookPath.toAbsolutePath());
        // Step 2: Extract referenced field names from source
        Set<String> referencedFields = collectReferencedFields(sourceContent);
        System.out.println("    [DEBUG] Source referenced fields: " + referencedFields);
        // Step 3: For each COPY statement, check if any of its fields are actually used
        for (CopyStatement copyStmt : copyStatements) {
            // Try to find the copybook file
            Set<String> copybookFields = parseCopybook(copyStmt.memberName);
            System.out.println("    [DEBUG] Copybook fields for " + copyStmt.memberName + ": " + copybookFields);
            System.out.println("    [DEBUG] Referenced fields from program: " + referencedFields);
            System.out.println("    [DEBUG] Intersection: " + copybookFields.stream()
                .filter(referencedFields::contains)
                .collect(Collectors.toSet()));
            // An empty set means the file was not found, could not be read or had no PIC line.
            // Such a copybook gets neither metrics nor a finding, yet still counts in the COPY
            // total passed to the report.
            if (copybookFields.isEmpty()) {
                // Copybook not found or without fields - skip it
                System.out.println("    Could not parse copybook: " + copyStmt.memberName);
                continue;
            }
            
            // Check if ANY field from this copybook is actually referenced
            Set<String> usedFields = new HashSet<>();
            // Example: a copybook with CUST-ID, CUST-NAME and CUST-ADDR, in a source that only
            // mentions CUST-ID, gives usedFields {CUST-ID} and usedCount 1.
            for (String field : copybookFields) {
                // A field counts as used if its name stands anywhere in the source, read or
                // written.
                if (referencedFields.contains(field) || 
                    referencedFields.contains(field.toUpperCase())) {
                    usedFields.add(field);
                }
            }
            
            int totalFields = copybookFields.size();
            int usedCount = usedFields.size();
            // Example: 3 of 8 fields used gives 3 / 8.0 * 100 = 37.5; the double cast avoids
            // integer division. totalFields is at least 1 here because empty sets were skipped
            // above.
            double usagePercentage = totalFields > 0 ? 
                (usedCount / (double) totalFields * 100) : 0;
            
            CopyMemberMetrics metrics = new CopyMemberMetrics(
                programName,
                copyStmt.memberName,
                copyStmt.lineNumber,
                totalFields,
                usedCount,
                usagePercentage,
                usedFields,
                copybookFields
            );
            allMetrics.add(metrics);
            
            // Only report if NO fields are used
            if (usedCount == 0) {
                // Example: 25 unused fields fall in the 20–49 band and give HIGH.
                Severity severity = determineSeverity(totalFields);
                findings.add(createFinding(metrics, severity, copyStmt));
                System.out.println("    UNUSED COPY: " + copyStmt.memberName + 
                                 " (" + totalFields + " fields, none referenced)");
            } else if (usedCount < totalFields) {
                System.out.println("    PARTIALLY USED COPY: " + copyStmt.memberName + 
                                 " (" + usedCount + "/" + totalFields + " fields used, " +
                                 String.format("%.1f%%", usagePercentage) + ")");
            } else {
                System.out.println("    FULLY USED COPY: " + copyStmt.memberName);
            }
            System.out.println("    [DEBUG] Referenced fields in program: " + referencedFields);
            System.out.println("    [DEBUG] Copybook fields for " + copyStmt.memberName + ": " + copybookFields);
            System.out.println("    [DEBUG] Intersection (used fields): " + 
                copybookFields.stream().filter(referencedFields::contains).collect(Collectors.toSet()));
        }
        
        // Ordinal order puts CRITICAL first and LOW last. List.sort is stable, so findings of
        // equal severity stay in source order.
        findings.sort(Comparator.comparing(f -> f.getSeverity().ordinal()));
        System.out.println("  [S8-COPY] Found " + findings.size() + " unused COPY member(s)");
        return new S8CopyReport(findings, allMetrics, copyStatements.size());
    }

    // ══════════════════════════════════════════════════════════════════════
    // Find all COPY statements in source
    // ══════════════════════════════════════════════════════════════════════
    
    private List<CopyStatement> findCopyStatements(String sourceContent, String sourceFilePath) {
        List<CopyStatement> statements = new ArrayList<>();
        // On CRLF input each line keeps a trailing carriage return; COPY_PATTERN stops before it,
        // so member names are unaffected.
        String[] lines = sourceContent.split("\n");
        
        for (int i = 0; i < lines.length; i++) {
            // Uppercasing here makes member names uppercase, which matches how findCopybookFile is
            // given the name.
            String line = lines[i].toUpperCase();
            // Skips comment lines: those whose text starts with an asterisk, and fixed-format
            // lines with '*' in column 7 (index 6).
            if (line.trim().startsWith("*") || (line.length() > 6 && line.charAt(6) == '*')) continue;
            // Each quoted literal becomes '' so a COPY word inside a string is not taken as a
            // statement.
            line = line.replaceAll("'[^']*'|\"[^\"]*\"", "''");
            Matcher matcher = COPY_PATTERN.matcher(line);
            // Only the first match on a line is used, so two COPY statements on one line give a
            // single entry.
            if (matcher.find()) {
                String memberName = matcher.group(1);
                // i + 1 gives the 1-based line number that later appears in the finding, its
                // advice text and the CSV.
                statements.add(new CopyStatement(memberName, i + 1, sourceFilePath));
            }
        }
        
        return statements;
    }

    // ══════════════════════════════════════════════════════════════════════
    // Parse copybook file to get all field names
    // ══════════════════════════════════════════════════════════════════════
    
    private Set<String> parseCopybook(String memberName) {
        Set<String> fields = new HashSet<>();
        Path copybookFile = findCopybookFile(memberName);
        
        // findCopybookFile returns null when no candidate exists, which leads to an empty set.
        if (copybookFile != null && Files.exists(copybookFile)) {
            System.out.println("    [DEBUG] Parsing copybook: " + copybookFile);
            try {
                // The whole file is read before any parsing, so an IOException, including a
                // decoding failure, leaves the set empty and detect skips this copybook.
                String content = Files.readString(copybookFile);
                String[] lines = content.split("\n");
                for (String line : lines) {
                    Matcher matcher = FIELD_PATTERN.matcher(line);
                    if (matcher.find()) {
                        // Uppercased so the comparison with the uppercase source words ignores
                        // case. A name repeated in one copybook collapses in the set, so
                        // totalFields counts distinct names.
                        String fieldName = matcher.group(2).toUpperCase();
                        fields.add(fieldName);
                        System.out.println("    [DEBUG] Found field in copybook: " + fieldName);
                    }
                }
            } catch (IOException e) {
                System.err.println("    Error reading copybook " + memberName + ": " + e.getMessage());
            }
            System.out.println("    [DEBUG] Total fields in " + memberName + ": " + fields);
        } else {
            System.out.println("    [DEBUG] Copybook not found: " + memberName);
        }
        return fields;
    }

    /**
     * Each directory is tried in turn, and within it .cpy, .cob, .cbl and then the bare member
     * name; the first existing file wins. Example: member CUSTREC with copybookPath "cb" tries
     * cb/CUSTREC.cpy, cb/CUSTREC.cob, cb/CUSTREC.cbl and cb/CUSTREC, then
     * src/main/resources/copybooks/CUSTREC.cpy and so on. Relative entries resolve against the
     * working directory.
     */
    private Path findCopybookFile(String memberName) {
        String[] extensions = {".cpy", ".cob", ".cbl", ""};
        String[] searchPaths = {
            copybookPath != null ? copybookPath.toString() : "copybooks",
            "src/main/resources/copybooks",
            "copybooks",
            "."
        };
        
        for (String searchPath : searchPaths) {
            for (String ext : extensions) {
                Path fullPath = Paths.get(searchPath, memberName + ext);
                if (Files.exists(fullPath)) {
                    return fullPath;
                }
                // Also try the .cpy extension
                Path cpyPath = Paths.get(searchPath, memberName + ".cpy");
                if (Files.exists(cpyPath)) {
                    return cpyPath;
                }
            }
        }
        // Reached only when no directory holds any candidate; parseCopybook then returns an empty
        // set.
        return null;
    }
    
    // ══════════════════════════════════════════════════════════════════════
    // Collect field names referenced in the source
    // ══════════════════════════════════════════════════════════════════════
    
    private Set<String> collectReferencedFields(String sourceContent) {
        Set<String> referencedFields = new HashSet<>();
        System.out.println("    [DEBUG] Scanning source for field references...");
        
        // Simple regex to find field references after TO
        // Matches: "TO WS-BENCH-IDX-X" or "TO WS-BENCH-IDX-X."
        Pattern simplePattern = Pattern.compile("TO\\s+([A-Z0-9\\-]+)", Pattern.CASE_INSENSITIVE);
        Matcher simpleMatcher = simplePattern.matcher(sourceContent);
        while (simpleMatcher.find()) {
            String field = simpleMatcher.group(1).toUpperCase().trim();
            // Remove trailing period if present
            if (field.endsWith(".")) {
                field = field.substring(0, field.length() - 1);
            }
            referencedFields.add(field);
            System.out.println("    [DEBUG] Found field: " + field);
        }
        
        // Every other word counts too, so a field that is only read is referenced as well
        extractFieldNames(sourceContent, referencedFields);
        System.out.println("    [DEBUG] Total referenced fields found: " + referencedFields);
        return referencedFields;
    }
    
    /**
     * Builds the name set from the graph instead of the text: MOVE destinations from the
     * comma-separated moveDests property and the moveSource property, plus the name of every
     * DATA_ITEM node.
     */
    private Set<String> collectReferencedFields() {
        Set<String> referencedFields = new HashSet<>();

        // Get all MOVE statements with their properties directly from CPG
        for (CpgNode moveStmt : cpg.getNodesByType(CpgNode.NodeType.STMT_MOVE)) {
            String dests = moveStmt.getProperty("moveDests");
            if (dests != null) {
                for (String dest : dests.split(",")) {
                    dest = dest.trim();
                    // Empty pieces, pure digit strings such as "100" and keywords are left out.
                    if (!dest.isEmpty() && !dest.matches("\\d+") && !isKeyword(dest)) {
                        referencedFields.add(dest.toUpperCase());
                        System.out.println("    [DEBUG] MOVE dest: " + dest);
                    }
                }
            }
            String source = moveStmt.getProperty("moveSource");
            if (source != null && !source.matches("\\d+") && !isKeyword(source)) {
                referencedFields.add(source.toUpperCase());
                System.out.println("    [DEBUG] MOVE source: " + source);
            }
        }

        // Also include data item names from the CPG
        for (CpgNode dataItem : cpg.getNodesByType(CpgNode.NodeType.DATA_ITEM)) {
            referencedFields.add(dataItem.getName().toUpperCase());
        }

        System.out.println("    [DEBUG] Total referenced fields: " + referencedFields);
        return referencedFields;
    }
    
    private void extractFieldNames(String text, Set<String> fields) {
        if (text == null) return;
        // A word starts with a letter and goes on with letters, digits and hyphens. Example: "MOVE
        // WS-A TO WS-B." yields MOVE, WS-A, TO and WS-B, of which only WS-A and WS-B are kept.
        Pattern fieldPattern = Pattern.compile("[A-Z][A-Z0-9\\-]*", Pattern.CASE_INSENSITIVE);
        Matcher matcher = fieldPattern.matcher(text.toUpperCase());
        while (matcher.find()) {
            String word = matcher.group();
            if (!isKeyword(word)) {
                fields.add(word);
            }
        }
    }
    
    /**
     * The lookup is exact and case-sensitive, so only uppercase words are recognised; the set is
     * rebuilt on every call.
     */
    private boolean isKeyword(String word) {
        Set<String> keywords = Set.of("IF", "ELSE", "ENDIF", "END-IF", "MOVE", "TO",
            "PERFORM", "THRU", "THROUGH", "GO", "GOTO", "STOP", "RUN",
            "DISPLAY", "ACCEPT", "COMPUTE", "ADD", "SUBTRACT", "MULTIPLY", "DIVIDE",
            "READ", "WRITE", "REWRITE", "DELETE", "OPEN", "CLOSE",
            "AND", "OR", "NOT", "TRUE", "FALSE", "ZERO", "ZEROS",
            "SPACE", "SPACES", "HIGH-VALUE", "LOW-VALUE", "VARYING", "UNTIL"
        );
        return keywords.contains(word);
    }

    /**
     * Bounds are inclusive: 50 or more fields give CRITICAL, 20–49 HIGH, 10–19 MEDIUM and fewer
     * than 10 LOW.
     */
    private Severity determineSeverity(int totalFields) {
        if (totalFields >= 50) return Severity.CRITICAL;
        if (totalFields >= 20) return Severity.HIGH;
        if (totalFields >= 10) return Severity.MEDIUM;
        return Severity.LOW;
    }

    private SmellFinding createFinding(CopyMemberMetrics m, Severity severity, CopyStatement copyStmt) {
        String description = String.format(
            "COPY member '%s' is included but none of its %d fields are referenced in the program. " +
            "This is dead code that wastes compilation time and increases program size.",
            m.memberName, m.totalFields
        );

        String advice = String.format(
            "Remove the unused COPY statement: 'COPY %s' at line %d. " +
            "If the fields are needed later, keep the COPY but consider refactoring. " +
            "Reference: Fowler 'Dead Code' (1999) - Remove code that is never used.",
            m.memberName, copyStmt.lineNumber
        );

        // Locale.ROOT keeps a dot as the decimal mark, so the percentage never puts a comma into
        // the CSV row built from this string. The key=value;… layout is what extractDetailField
        // parses back.
        String extraDetail = String.format(Locale.ROOT,
            "memberName=%s;totalFields=%d;usedFields=%d;usagePercentage=%.1f;line=%d",
            m.memberName, m.totalFields, m.usedCount, m.usagePercentage, copyStmt.lineNumber
        );

        return new SmellFinding.Builder()
                .smellId(SMELL_ID)
                .smellName(SMELL_NAME)
                .programName(m.programName)
                .entityName(m.memberName)
                .sourceFile(copyStmt.sourceFile)
                .lineStart(copyStmt.lineNumber)
                .severity(severity)
                .description(description)
                .refactoringAdvice(advice)
                .extraDetail(extraDetail)
                .build();
    }

    /**
     * One COPY occurrence: the uppercase member name, its 1-based line and the source path as
     * passed to detect.
     */
    private static class CopyStatement {
        final String memberName;
        final int lineNumber;
        final String sourceFile;
        
        CopyStatement(String memberName, int lineNumber, String sourceFile) {
            this.memberName = memberName;
            this.lineNumber = lineNumber;
            this.sourceFile = sourceFile;
        }
    }

    /**
     * Per-copybook counts for one program. The field sets are wrapped as unmodifiable views over
     * the sets detect built.
     */
    private static class CopyMemberMetrics {
        final String programName;
        final String memberName;
        final int lineNumber;
        final int totalFields;
        final int usedCount;
        final double usagePercentage;
        final Set<String> usedFields;
        final Set<String> allFields;

        CopyMemberMetrics(String programName, String memberName, int lineNumber,
                          int totalFields, int usedCount, double usagePercentage,
                          Set<String> usedFields, Set<String> allFields) {
            this.programName = programName;
            this.memberName = memberName;
            this.lineNumber = lineNumber;
            this.totalFields = totalFields;
            this.usedCount = usedCount;
            this.usagePercentage = usagePercentage;
            this.usedFields = Collections.unmodifiableSet(usedFields);
            this.allFields = Collections.unmodifiableSet(allFields);
        }
    }

    /**
     * Report for one program's COPY analysis. The orchestrator also creates it directly with empty
     * lists and a zero total when no source file is found.
     */
    public static final class S8CopyReport extends SmellReport {
        private final List<CopyMemberMetrics> allMetrics;
        private final int totalCopyStatements;

        S8CopyReport(List<SmellFinding> findings, List<CopyMemberMetrics> allMetrics, int totalCopyStatements) {
            super(SMELL_ID, SMELL_NAME, findings);
            // Copied before wrapping, so later changes to the caller's list do not reach the
            // report.
            this.allMetrics = Collections.unmodifiableList(new ArrayList<>(allMetrics));
            this.totalCopyStatements = totalCopyStatements;
        }

        @Override
        public int totalConstructsAnalyzed() {
            // Counts every COPY statement found, including those whose copybook was missing or had
            // no fields.
            return totalCopyStatements;
        }

        @Override
        protected List<String> smellSpecificSummaryLines() {
            List<String> lines = new ArrayList<>();
            lines.add("Smell         : Unused COPY Member (S8-COPY)");
            lines.add("Scope         : COPY statements with unreferenced fields");
            lines.add("Reference     : Fowler: Dead Code (1999)");
            // Example: 4 COPY statements and 1 finding print "4 total, 1 unused (25.0%)"; the
            // guard prints 0 when there were no statements instead of dividing by zero.
            lines.add(String.format("COPY stmts    : %d total, %d unused (%.1f%%)",
                    totalCopyStatements, totalFindings(),
                    totalCopyStatements > 0 ? (totalFindings() / (double) totalCopyStatements * 100) : 0));
            if (!allMetrics.isEmpty()) {
                // Statistics cover only copybooks that yielded fields; unresolved ones are not in
                // allMetrics.
                IntSummaryStatistics fieldStats = allMetrics.stream()
                        .mapToInt(m -> m.totalFields).summaryStatistics();
                lines.add(String.format("  Fields per COPY: min=%d, max=%d, avg=%.1f",
                        fieldStats.getMin(), fieldStats.getMax(), fieldStats.getAverage()));
            }
            lines.add("Note: Unused COPY members waste compilation time and increase program size.");
            return lines;
        }

        @Override
        public String metricsCsvHeader() {
            return "program,memberName,lineNumber,totalFields,usedFields,usagePercentage,severity";
        }

        @Override
        public List<String> toMetricsCsvRows() {
            // One row per finding, so only fully unused copybooks appear. The line comes from the
            // finding itself and the other values come from its detail string; a missing key
            // leaves an empty column.
            return getFindings().stream().map(f -> {
                String memberName = extractDetailField(f.getExtraDetail(), "memberName");
                String totalFields = extractDetailField(f.getExtraDetail(), "totalFields");
                String usedFields = extractDetailField(f.getExtraDetail(), "usedFields");
                String usagePercentage = extractDetailField(f.getExtraDetail(), "usagePercentage");
                return String.format("%s,%s,%d,%s,%s,%s,%s",
                        csvEscape(f.getProgramName()), csvEscape(memberName),
                        f.getLineStart(), totalFields, usedFields, usagePercentage,
                        f.getSeverity().name());
            }).collect(Collectors.toList());
        }

        private String extractDetailField(String extraDetail, String key) {
            if (extraDetail == null) return "";
            for (String pair : extraDetail.split(";")) {
                // The limit of 2 keeps any further '=' inside the value.
                String[] kv = pair.split("=", 2);
                if (kv.length == 2 && kv[0].trim().equals(key)) return kv[1].trim();
            }
            return "";
        }

        private String csvEscape(String s) {
            if (s == null) return "";
            // A value containing a comma, a quote or a newline is quoted and its quotes doubled,
            // e.g. a"b becomes "a""b".
            if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
                return "\"" + s.replace("\"", "\"\"") + "\"";
            }
            return s;
        }
    }
}
