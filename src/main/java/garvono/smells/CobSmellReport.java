/*
 * Holds the result of one detection run and formats it in two ways. The Builder gathers programs,
 * timestamp, reports and time. build() copies them into unmodifiable collections, so later calls
 * on the same Builder don't change a report that was already built. Totals are not stored: every
 * call sums the per-report counts again. toConsoleSummary gives the short form and toString the
 * detailed one.
 */
package garvono.smells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The combined result of one detection run: every detector's {@link SmellReport}, the programs
 * analysed, when and how long it took.
 */
public final class CobSmellReport {

    private final Set<String>       analyzedPrograms;
    private final String            timestamp;
    private final List<SmellReport> reports;
    private final long              detectionTimeMs;

    /**
     * The LinkedHashSet copy keeps the iteration order of the set that was passed in.
     */
    private CobSmellReport(Builder b) {
        this.analyzedPrograms = Collections.unmodifiableSet(new LinkedHashSet<>(b.analyzedPrograms));
        this.timestamp        = b.timestamp;
        this.reports          = Collections.unmodifiableList(new ArrayList<>(b.reports));
        this.detectionTimeMs  = b.detectionTimeMs;
    }

    public Set<String>       getAnalyzedPrograms() { return analyzedPrograms; }
    public String            getTimestamp()        { return timestamp; }
    public List<SmellReport> getReports()          { return reports; }

    /** Findings over all reports. */
    public int totalFindings() {
        return reports.stream().mapToInt(SmellReport::totalFindings).sum();
    }

    /**
     * Sums one severity over all reports, e.g. 2 HIGH in S6 plus 1 HIGH in S10 gives 3.
     */
    private long countBySeverity(Severity sev) {
        return reports.stream().mapToLong(r -> r.countBySeverity(sev)).sum();
    }

    /** One line per report, the totals per severity, the grand total, programs and time. */
    public String toConsoleSummary() {
        StringBuilder sb = new StringBuilder();
        // The leading %n puts a blank line between the summary and whatever was printed before it.
        sb.append(String.format("%n===== COBSmell Summary =====%n"));
        for (SmellReport r : reports) {
            // The widths are minimums: the id is padded to 4 characters and the name to 45, and
            // longer values push the colon to the right instead of being cut.
            sb.append(String.format("  %-4s %-45s : %d finding(s)%n",
                    r.getSmellId(), r.getSmellName(), r.totalFindings()));
        }
        sb.append("  By severity:");
        // Prints every Severity constant in declaration order, including those with a count of 0.
        for (Severity sev : Severity.values()) {
            sb.append(String.format("  %s %d", sev.badge(), countBySeverity(sev)));
        }
        sb.append(String.format("%n  Total findings : %d%n", totalFindings()));
        // The set prints through its toString, e.g. [PAYDEMO, GOTODEMO].
        sb.append(String.format("  Programs       : %s%n", analyzedPrograms));
        // The detection time appears only here, not in toString.
        sb.append(String.format("  Detection time : %d ms%n", detectionTimeMs));
        sb.append(String.format("============================%n"));
        return sb.toString();
    }

    /** The detailed report: a header, then each report's summary block and findings. */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(String.format("===== COBSmell Report =====%n"));
        sb.append(String.format("Generated      : %s%n", timestamp));
        sb.append(String.format("Programs       : %s%n", analyzedPrograms));
        sb.append(String.format("Total findings : %d%n%n", totalFindings()));
        for (SmellReport r : reports) {
            // Each report's own toString is followed by the platform line separator.
            sb.append(r).append(System.lineSeparator());
        }
        return sb.toString();
    }

    public static final class Builder {
        /**
         * Defaults to an empty set, so a report built without programs prints [] rather than
         * failing. A timestamp that is never set prints as "null".
         */
        private Set<String>             analyzedPrograms = Set.of();
        private String                  timestamp;
        private final List<SmellReport> reports = new ArrayList<>();
        private long                    detectionTimeMs;

        public Builder analyzedPrograms(Set<String> programs) { this.analyzedPrograms = programs; return this; }
        public Builder timestamp(String ts)                   { this.timestamp = ts;              return this; }
        /**
         * The order of addReport calls is the order of reports in both outputs and in the
         * exporter's files.
         */
        public Builder addReport(SmellReport report)          { this.reports.add(report);         return this; }
        public Builder detectionTimeMs(long ms)               { this.detectionTimeMs = ms;        return this; }

        public CobSmellReport build() {
            return new CobSmellReport(this);
        }
    }
}
