/*
 * Holds one detected smell as an immutable value, built through the nested Builder: setters
 * collect fields, build() rejects missing required ones, then the constructor copies everything
 * and derives the location text once. That location is formed from the source file, or the program
 * name when no file is set, plus the line numbers. The finding renders itself either as a
 * fixed-width table row or as a multi-line report block, which toString reuses.
 */
package garvono.smells;

import java.util.Objects;

public final class SmellFinding {

    // Identity and classification
    private final String   smellId;
    private final String   smellName;
    private final String   programName;
    private final String   entityName;

    //Location
    private final String   sourceFile;
    private final int      lineStart;
    private final int      lineEnd;
    private final String   location;
    private final Severity severity;
    private final String   description;
    private final String   refactoringAdvice;

    // Optional extra detail
    private final String   extraDetail;

    /**
     * Package-private so findings come through Builder.build(); the repeated null checks still
     * make a direct call inside the package fail with an exception naming the missing field.
     */
    SmellFinding(Builder b) {
        this.smellId          = Objects.requireNonNull(b.smellId,          "smellId");
        this.smellName        = Objects.requireNonNull(b.smellName,        "smellName");
        this.programName      = Objects.requireNonNull(b.programName,      "programName");
        // A null entity becomes an empty string so both renderings print a blank instead of
        // "null".
        this.entityName       = b.entityName != null ? b.entityName : "";
        // sourceFile and extraDetail stay null when unset, so their getters can return null.
        this.sourceFile       = b.sourceFile;
        this.lineStart        = b.lineStart;
        this.lineEnd          = b.lineEnd;
        // Location is computed from the builder once; later changes to that builder do not alter
        // this finding.
        this.location         = buildLocation(b);
        this.severity         = Objects.requireNonNull(b.severity,         "severity");
        this.description      = Objects.requireNonNull(b.description,      "description");
        this.refactoringAdvice= Objects.requireNonNull(b.refactoringAdvice,"refactoringAdvice");
        this.extraDetail      = b.extraDetail;
    }

    // Getters
    public String   getSmellId()           { return smellId; }
    public String   getSmellName()         { return smellName; }
    public String   getProgramName()       { return programName; }
    public String   getEntityName()        { return entityName; }
    public String   getSourceFile()        { return sourceFile; }
    public int      getLineStart()         { return lineStart; }
    public int      getLineEnd()           { return lineEnd; }
    public String   getLocation()          { return location; }
    public Severity getSeverity()          { return severity; }
    public String   getDescription()       { return description; }
    public String   getRefactoringAdvice() { return refactoringAdvice; }
    public String   getExtraDetail()       { return extraDetail; }
    
    /**
     * Pads severity to 8, id to 4 and entity to 40 characters so rows line up; longer values are
     * not cut and push the later columns right.
     */
    public String toTableRow() {
    	return String.format("[%-8s] %-4s  %-40s  %s",
    			severity.name(), smellId, entityName, location);
    }
    
    public String toReportBlock() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("[%s] %s — %s%n", severity.name(), smellId, smellName));
		sb.append(String.format("  Entity   : %s%n", entityName));
		sb.append(String.format("  Location : %s%n", location));
		// The Metrics line is left out when extraDetail is null, empty or only whitespace.
		if (extraDetail != null && !extraDetail.isBlank()) {
			sb.append(String.format("  Metrics  : %s%n", extraDetail));
		}
		sb.append(String.format("  Detail   : %s%n", description));
		sb.append(String.format("  Advice   : %s%n", refactoringAdvice));
		return sb.toString();
	}
    
    @Override
    public String toString() {
        return toReportBlock();
    }

    // "file:start-end" when a range is known, otherwise "file:start"
    private static String buildLocation(Builder b) {
        String base = (b.sourceFile != null) ? b.sourceFile : b.programName;
        if (b.lineEnd > b.lineStart) {
            return String.format("%s:%d-%d", base, b.lineStart, b.lineEnd);
        }
        return String.format("%s:%d", base, b.lineStart);
    }

    public static final class Builder {
        String smellId, smellName, programName;
        Severity severity;
        String description, refactoringAdvice;

        String entityName;
        String sourceFile;
        /**
         * -1 means the line was never set; no check rejects negative or reversed values.
         */
        int lineStart = -1, lineEnd = -1;

        String extraDetail;

        /**
         * Each setter accepts null, overwrites any earlier value and returns the same builder for
         * chaining.
         */
        public Builder smellId(String id)                        { this.smellId = id;               return this; }
        public Builder smellName(String name)                    { this.smellName = name;            return this; }
        public Builder programName(String prog)                  { this.programName = prog;          return this; }
        public Builder entityName(String entity)                 { this.entityName = entity;         return this; }
        public Builder sourceFile(String file)                   { this.sourceFile = file;           return this; }
        public Builder lineStart(int line)                       { this.lineStart = line;            return this; }
        public Builder lineEnd(int line)                         { this.lineEnd = line;              return this; }
        public Builder severity(Severity sev)                    { this.severity = sev;              return this; }
        public Builder description(String desc)                  { this.description = desc;          return this; }
        public Builder refactoringAdvice(String adv)             { this.refactoringAdvice = adv;     return this; }
        public Builder extraDetail(String detail)                { this.extraDetail = detail;        return this; }

        /**
         * Reads the builder's current values at call time, so one builder can produce several
         * findings with different fields changed between calls.
         */
        public SmellFinding build() {
            Objects.requireNonNull(smellId,           "smellId is required");
            Objects.requireNonNull(smellName,         "smellName is required");
            Objects.requireNonNull(programName,       "programName is required");
            Objects.requireNonNull(severity,          "severity is required");
            Objects.requireNonNull(description,       "description is required");
            Objects.requireNonNull(refactoringAdvice, "refactoringAdvice is required");
            return new SmellFinding(this);
        }
    }
}
