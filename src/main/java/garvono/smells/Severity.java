package garvono.smells;

/**
 * COBSmell — Severity levels for smell findings.
 */
public enum Severity {

    /**
     * Declaration order matters: S8_UnusedCopyMemberDetector sorts findings by ordinal, so
     * CRITICAL sorts first and reordering the constants changes report order.
     */
    CRITICAL,

    HIGH,

    MEDIUM,

    LOW;

    /** Emoji badge with the severity name. */
    public String badge() {
        return switch (this) {
            case CRITICAL -> "🔴 CRITICAL";
            case HIGH     -> "🟠 HIGH";
            case MEDIUM   -> "🟡 MEDIUM";
            case LOW      -> "🟢 LOW";
        };
    }

    /** Hex color code for HTML report coloring. */
    public String htmlColor() {
        return switch (this) {
            case CRITICAL -> "#C0392B";
            case HIGH     -> "#E67E22";
            case MEDIUM   -> "#F1C40F";
            case LOW      -> "#27AE60";
        };
    }
}
