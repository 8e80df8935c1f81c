package garvono.smells;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Abstract base for every detector's report output.
 */
public abstract class SmellReport {

    private final String             smellId;
    private final String             smellName;
    private final List<SmellFinding> findings;

    protected SmellReport(String smellId, String smellName,
                          List<SmellFinding> findings) {
        this.smellId   = Objects.requireNonNull(smellId,   "smellId");
        this.smellName = Objects.requireNonNull(smellName, "smellName");
        // The findings are copied into a new list and wrapped, so later changes to the caller's
        // list do not reach this report and getFindings() cannot be modified.
        this.findings  = Collections.unmodifiableList(
                             new ArrayList<>(
                                 Objects.requireNonNull(findings, "findings")));
    }

    public String             getSmellId()   { return smellId; }
    public String             getSmellName() { return smellName; }
    public List<SmellFinding> getFindings()  { return findings; }

    public int     totalFindings()   { return findings.size(); }
    public boolean hasFindings()     { return !findings.isEmpty(); }

    /** Count findings at a specific severity level. */
    public long countBySeverity(Severity sev) {
        return findings.stream().filter(f -> f.getSeverity() == sev).count();
    }

    /**
     * Percentage of analysed constructs: 3 findings over 12 constructs gives 25.0. It returns 0.0
     * when nothing was analysed, instead of dividing by zero, and it is not capped at 100 if
     * findings outnumber constructs.
     */
    public double prevalenceRate() {
    	int total = totalConstructsAnalyzed();
        return (total == 0) ? 0.0 : (double) findings.size() / total * 100.0;
    }

    /**
     * Return the total number of constructs (entities) that were analyzed by
     * the detector, so the prevalence rate can be computed.
     */
    public abstract int totalConstructsAnalyzed();

    /**
     * Final, so every report shares this layout. Only the four named severities are counted, and
     * the extra lines may be null or empty.
     */
    public final String toSummaryBlock() {
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("===== COBSmell %s: %s — Summary =====%n", smellId, smellName));
		sb.append(String.format("Constructs analysed : %d%n", totalConstructsAnalyzed()));
		sb.append(String.format("Violations found    : %d  (prevalence: %.1f%%)%n", totalFindings(),
				prevalenceRate()));
		sb.append(String.format("  CRITICAL          : %d%n", countBySeverity(Severity.CRITICAL)));
		sb.append(String.format("  HIGH              : %d%n", countBySeverity(Severity.HIGH)));
		sb.append(String.format("  MEDIUM            : %d%n", countBySeverity(Severity.MEDIUM)));
		sb.append(String.format("  LOW               : %d%n", countBySeverity(Severity.LOW)));
		List<String> extras = smellSpecificSummaryLines();
		if (extras != null && !extras.isEmpty()) {
			extras.forEach(line -> sb.append(String.format("  %s%n", line)));
		}
		sb.append(String.format("======================================================%n"));
		return sb.toString();
	}

    /**
     * Return optional smell-specific summary lines.
     */
    protected abstract List<String> smellSpecificSummaryLines();
    
    /**
     * Return the CSV header row for the metrics CSV output.
     */
    public abstract String metricsCsvHeader();

    /**
     * Return the CSV data rows, each fully formed.
     */
    public abstract List<String> toMetricsCsvRows();

    /**
     * Produce the complete metrics CSV string (header + data rows).
     * Uses {@link #metricsCsvHeader()} and {@link #toMetricsCsvRows()}.
     */
    public final String toMetricsCsv() {
        List<String> rows = toMetricsCsvRows();
        // Without this branch, joining an empty list would leave a blank line after the header.
        if (rows.isEmpty()) {
            return metricsCsvHeader() + "\n";
        }
        // Rows are joined with "\n" rather than the %n used by the text blocks, and the output
        // always ends with a newline.
        return metricsCsvHeader() + "\n"
                + rows.stream().collect(Collectors.joining("\n")) + "\n";
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(toSummaryBlock());
        findings.forEach(f -> sb.append(f.toReportBlock()));
        return sb.toString();
    }
}
