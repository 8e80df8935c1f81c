/*
 * Holds one program's semantic-analysis outcome as an immutable value, except that the string and
 * number fields are stored as given. The constructor copies the responsibility list and wraps it
 * as unmodifiable, and the getters return the stored values directly. getResponsibilityMix derives
 * a count for each distinct responsibility from that list on every call.
 */
package garvono;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Result of a semantic analysis of a program: its responsibilities,
 * cohesion score, god-program flag, explanation and confidence.
 */
public class SemanticAnalysisResult {

    private final String              primaryResponsibility;
    private final List<String>        responsibilities;
    private final double              cohesionScore;
    private final boolean             isGodProgram;
    private final String              explanation;
    private final double              confidence;

    public SemanticAnalysisResult(
            String primaryResponsibility,
            List<String> responsibilities,
            double cohesionScore,
            boolean isGodProgram,
            String explanation,
            double confidence) {

        this.primaryResponsibility = primaryResponsibility;
        // Copying before wrapping separates this field from the caller's list, so later changes to
        // that list do not show here. A null list fails at this line with a NullPointerException
        // from the ArrayList constructor.
        this.responsibilities      = Collections.unmodifiableList(new ArrayList<>(responsibilities));
        this.cohesionScore         = cohesionScore;
        this.isGodProgram          = isGodProgram;
        this.explanation           = explanation;
        this.confidence            = confidence;
    }

    public String getPrimaryResponsibility() { return primaryResponsibility; }
    public List<String> getResponsibilities() { return responsibilities; }
    public double getCohesionScore() { return cohesionScore; }
    public boolean getIsGodProgram() { return isGodProgram; }
    public String getExplanation() { return explanation; }
    public double getConfidence() { return confidence; }

    /**
     * Gets the count of each responsibility type.
     */
    public Map<String, Integer> getResponsibilityMix() {
        // LinkedHashMap keeps keys in first-appearance order, and merge adds 1 for each repeat, so
        // [IO, CALC, IO] gives {IO=2, CALC=1}. A fresh map is built on every call.
        Map<String, Integer> mix = new LinkedHashMap<>();
        for (String r : responsibilities) {
            mix.merge(r, 1, Integer::sum);
        }
        return mix;
    }
}
