/*
 * Holds one reported smell as six final values set in the constructor, with a single line number
 * instead of a range. toString joins them into one pipe-separated line tagged with the smell id.
 */
package garvono.smells;

public class SmellReport1 {

    private final String smellId;
    private final String smellName;
    private final String programName;
    private final String location;
    private final int    line;
    private final String detail;

    /**
     * No argument is checked, so any string may be null.
     */
    public SmellReport1(String smellId, String smellName, String programName,
                        String location, int line, String detail) {
        this.smellId     = smellId;
        this.smellName   = smellName;
        this.programName = programName;
        this.location    = location;
        this.line        = line;
        this.detail      = detail;
    }

    public String getSmellId()     { return smellId; }
    public String getSmellName()   { return smellName; }
    public String getProgramName() { return programName; }
    public String getLocation()    { return location; }
    public int    getLine()        { return line; }
    public String getDetail()      { return detail; }

    @Override
    public String toString() {
        // Null strings print as "null"; the line number prints as given, negatives included.
        return String.format("[%s] %s | Program: %s | Location: %s | Line: %d | %s",
            smellId, smellName, programName, location, line, detail);
    }
}
