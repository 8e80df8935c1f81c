/*
 * Writes a finished CobSmellReport to files in one directory. exportAll first creates the
 * directory, then writes the text report, the CSVs and the HTML in that order, overwriting files
 * of the same name. A failing write stops the later ones. The text file is the report's toString.
 * The CSVs merge reports by smell id. The HTML flattens all findings into one table.
 */
package garvono.smells;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Writes a {@link CobSmellReport} into a directory: the detailed text report, one metrics CSV per
 * smell id and an HTML report of every finding.
 */
public final class CobSmellReportExporter {

    /**
     * Package-visible so that code in the same package can find the files by name.
     */
    static final String TEXT_REPORT = "cobsmell-report.txt";
    static final String HTML_REPORT = "cobsmell-report.html";

    private final CobSmellReport report;

    public CobSmellReportExporter(CobSmellReport report) {
        this.report = Objects.requireNonNull(report, "report must not be null");
    }

    public void exportAll(Path dir) throws IOException {
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(TEXT_REPORT), report.toString(), StandardCharsets.UTF_8);
        exportMetricsCsv(dir);
        Files.writeString(dir.resolve(HTML_REPORT), toHtml(), StandardCharsets.UTF_8);
        // Reports the target directory on standard output once all files are written.
        System.out.println("COBSmell reports exported to: " + dir);
    }

    /** Reports that share a smell id (S6, S9 and S11 run once per program) share one file. */
    private void exportMetricsCsv(Path dir) throws IOException {
        // The LinkedHashMap writes the files in the order each smell id first appears.
        Map<String, StringBuilder> csvBySmell = new LinkedHashMap<>();
        for (SmellReport r : report.getReports()) {
            StringBuilder csv = csvBySmell.get(r.getSmellId());
            if (csv == null) {
                // The first report of an id supplies its whole toMetricsCsv text; each later
                // report of that id adds only its toMetricsCsvRows. So S6 for PROGA and then PROGB
                // gives one cobsmell-S6-metrics.csv: PROGA's full text followed by PROGB's rows.
                csvBySmell.put(r.getSmellId(), new StringBuilder(r.toMetricsCsv()));
            } else {
                // The appended rows end in '\n' whatever the platform's line separator is.
                r.toMetricsCsvRows().forEach(row -> csv.append(row).append('\n'));
            }
        }
        for (Map.Entry<String, StringBuilder> e : csvBySmell.entrySet()) {
            Files.writeString(dir.resolve("cobsmell-" + e.getKey() + "-metrics.csv"),
                    e.getValue(), StandardCharsets.UTF_8);
        }
    }

    private String toHtml() {
        List<SmellFinding> findings = new ArrayList<>();
        // Findings keep their report order, and within each report the order of getFindings.
        report.getReports().forEach(r -> findings.addAll(r.getFindings()));

        StringBuilder sb = new StringBuilder();
        sb.append("<!DOCTYPE html>\n<html><head><meta charset=\"UTF-8\"><title>COBSmell Report</title>\n")
          .append("<style>body{font-family:sans-serif}table{border-collapse:collapse}")
          .append("td,th{border:1px solid #ccc;padding:4px;vertical-align:top}</style></head><body>\n")
          .append("<h1>COBSmell Report</h1>\n")
          .append("<p>Generated: ").append(escape(report.getTimestamp()))
          .append("<br>Programs: ").append(escape(String.join(", ", report.getAnalyzedPrograms())))
          .append("<br>Total findings: ").append(report.totalFindings()).append("</p>\n")
          .append("<table>\n<tr><th>Smell</th><th>Severity</th><th>Entity</th><th>Location</th>")
          .append("<th>Description</th><th>Advice</th></tr>\n");
        for (SmellFinding f : findings) {
            sb.append("<tr><td>").append(escape(f.getSmellId() + " " + f.getSmellName()))
              .append("</td><td style=\"color:").append(f.getSeverity().htmlColor()).append("\">")
              .append(f.getSeverity().name())
              .append("</td><td>").append(escape(f.getEntityName()))
              .append("</td><td>").append(escape(f.getLocation()))
              .append("</td><td>").append(escape(f.getDescription()))
              .append("</td><td>").append(escape(f.getRefactoringAdvice()))
              .append("</td></tr>\n");
        }
        sb.append("</table>\n</body></html>\n");
        return sb.toString();
    }

    /**
     * Null becomes an empty cell. The & is replaced first so the entities added by the later
     * replacements are not escaped again: "a<b" becomes "a&lt;b", while an input "&lt;" becomes
     * "&amp;lt;".
     */
    private static String escape(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
