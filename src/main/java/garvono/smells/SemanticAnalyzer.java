/*
 * Classifies the responsibilities of a program's paragraphs by asking a chat-completions endpoint.
 * analyze builds a program summary and sends it as the user message, under a fixed system prompt
 * that names the answer fields. It posts the request and then parses twice: the response envelope
 * first, then the message content, which is itself a JSON object. The fields of that object become
 * a SemanticAnalysisResult. Every failure ends in an unchecked exception.
 */
package garvono.smells;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import garvono.SemanticAnalysisResult;

/**
 * Asks an LLM, through an OpenAI-style chat-completions endpoint, which responsibilities a
 * program's paragraphs carry (S10). The endpoint and model come from the system properties
 * {@code llm.url} and {@code llm.model}. A failed call throws; there is no fallback.
 */
public class SemanticAnalyzer {

    static final String DEFAULT_URL   = "http://localhost:8089/v1/chat/completions";
    static final String DEFAULT_MODEL = "cobsmell-semantic";

    /**
     * The field names the prompt asks for are the same ones read with required() below, so both
     * sides must change together.
     */
    private static final String SYSTEM_PROMPT =
        "You review COBOL programs for the God Program smell. The user message is a JSON object "
        + "with programName, paragraphNames, dataNames and sampleStatements. Give each paragraph "
        + "one responsibility (such as file I/O, calculation, validation, reporting, database, "
        + "notification, logging/audit, error handling, control). Answer with one JSON object and "
        + "nothing else, with the fields: primaryResponsibility (string, the most frequent one), "
        + "responsibilities (array of strings, one per paragraph in the given order), "
        + "cohesionScore (0..1, the share of the primary responsibility), isGodProgram (boolean), "
        + "explanation (string) and confidence (0..1).";

    private final ObjectMapper mapper = new ObjectMapper();
    private final HttpClient   http   = HttpClient.newBuilder()
                                                  .connectTimeout(Duration.ofSeconds(10))
                                                  .build();
    /**
     * Both properties are read once, when the instance is created; setting them later does not
     * affect an existing analyzer.
     */
    private final String url   = System.getProperty("llm.url", DEFAULT_URL);
    private final String model = System.getProperty("llm.model", DEFAULT_MODEL);

    public SemanticAnalysisResult analyze(String programName, List<String> paragraphNames,
                                          List<String> dataNames, List<String> sampleStatements) {
        try {
            Map<String, Object> program = new LinkedHashMap<>();
            program.put("programName", programName);
            program.put("paragraphNames", paragraphNames);
            program.put("dataNames", dataNames);
            program.put("sampleStatements", sampleStatements);

            Map<String, Object> request = new LinkedHashMap<>();
            request.put("model", model);
            // Temperature 0 asks for repeatable answers, and response_format json_object asks the
            // endpoint for content that is only JSON.
            request.put("temperature", 0);
            request.put("response_format", Map.of("type", "json_object"));
            request.put("messages", List.of(
                    Map.of("role", "system", "content", SYSTEM_PROMPT),
                    Map.of("role", "user", "content", mapper.writeValueAsString(program))));

            // The request may take up to 120 seconds, while opening the connection is limited to
            // 10 by the client.
            HttpRequest httpRequest = HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(120))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(mapper.writeValueAsString(request)))
                    .build();
            HttpResponse<String> response = http.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            // Any status other than 200, including other 2xx codes, fails, with the response body
            // in the message.
            if (response.statusCode() != 200) {
                throw new IllegalStateException("LLM at " + url + " answered HTTP "
                        + response.statusCode() + ": " + response.body());
            }

            // required() throws IllegalArgumentException when a field or index is missing; that
            // exception is not an IOException and passes through the catch blocks unwrapped.
            String content = mapper.readTree(response.body())
                    .required("choices").required(0).required("message").required("content").asText();
            // The content is a JSON document inside a string, so it is parsed a second time.
            JsonNode answer = mapper.readTree(content);

            List<String> responsibilities = new ArrayList<>();
            // Takes each element's text; the number of entries is not compared with the number of
            // paragraphs sent.
            answer.required("responsibilities").forEach(r -> responsibilities.add(r.asText()));
            return new SemanticAnalysisResult(
                    answer.required("primaryResponsibility").asText(),
                    responsibilities,
                    answer.required("cohesionScore").asDouble(),
                    answer.required("isGodProgram").asBoolean(),
                    answer.required("explanation").asText(),
                    answer.required("confidence").asDouble());
        } catch (IOException e) {
            // Covers connection failures, timeouts and JSON that cannot be parsed, rethrown as
            // unchecked with the endpoint URL.
            throw new UncheckedIOException("LLM semantic analysis failed (" + url + "): " + e, e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before leaving, so callers up the stack can still see
            // the interruption.
            Thread.currentThread().interrupt();
            throw new IllegalStateException("LLM semantic analysis interrupted", e);
        }
    }
}
