/*
 * Builds response bodies for normalization checks. from turns a TemuProductNormalizationException
 * into an invalid result stamped with the current time, carrying the exception message, each issue
 * as a map and the request description as details. success builds a plain map that reports a valid
 * result with an empty issue list.
 */
package qualevex.mllink.exception;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.client.temu.normalization.TemuProductNormalizationIssue;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class TemuProductNormalizationExceptionResponse {

    private Date timestamp;
    private boolean valid;
    private String message;
    private List<Map<String, Object>> issues;
    private String details;

    public static TemuProductNormalizationExceptionResponse from(
        TemuProductNormalizationException ex,
        String requestDescription
    ) {
        List<Map<String, Object>> issueMaps = new ArrayList<>();
        for (TemuProductNormalizationIssue issue : ex.getIssues()) {
            issueMaps.add(issue.toMap());
        }
        return new TemuProductNormalizationExceptionResponse(
            new Date(),
            false,
            ex.getMessage(),
            issueMaps,
            requestDescription
        );
    }

    public static Map<String, Object> success(String message) {
        // A LinkedHashMap keeps insertion order, so the body lists valid, message and issues in
        // that order.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("valid", true);
        body.put("message", message);
        body.put("issues", new ArrayList<>());
        return body;
    }
}
