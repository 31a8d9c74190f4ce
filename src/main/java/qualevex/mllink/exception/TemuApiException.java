/*
 * Represents a failed Temu API call as an unchecked exception. The public constructors leave every
 * Temu detail null. fromGatewayResponse reads a gateway JSON error body, looks the code up in
 * TemuGatewayErrorCode for a description, hint and formatted message, and appends the request id
 * when one is present.
 */
package qualevex.mllink.exception;

import com.fasterxml.jackson.databind.JsonNode;

import qualevex.mllink.exception.temu.TemuGatewayErrorCode;

import lombok.Getter;

@Getter
public class TemuApiException extends RuntimeException {

    private final Integer temuErrorCode;
    private final String temuErrorMsg;
    private final String description;
    private final String hint;
    private final String temuRequestId;

    public TemuApiException(String message) {
        super(message);
        this.temuErrorCode = null;
        this.temuErrorMsg = null;
        this.description = null;
        this.hint = null;
        this.temuRequestId = null;
    }

    public TemuApiException(String message, Throwable cause) {
        super(message, cause);
        this.temuErrorCode = null;
        this.temuErrorMsg = null;
        this.description = null;
        this.hint = null;
        this.temuRequestId = null;
    }

    private TemuApiException(String message, Integer temuErrorCode, String temuErrorMsg,
                             String description, String hint, String temuRequestId) {
        super(message);
        this.temuErrorCode = temuErrorCode;
        this.temuErrorMsg = temuErrorMsg;
        this.description = description;
        this.hint = hint;
        this.temuRequestId = temuRequestId;
    }

    public static TemuApiException fromGatewayResponse(JsonNode json) {
        // path never returns null, so a missing errorCode reads as 0 and missing text fields fall
        // back to empty strings.
        int errorCode = json.path("errorCode").asInt();
        String errorMsg = json.path("errorMsg").asText("");
        String requestId = json.path("requestId").asText("");

        TemuGatewayErrorCode gatewayError = TemuGatewayErrorCode.fromCode(errorCode).orElse(null);
        String description = gatewayError != null ? gatewayError.getDescription() : null;
        String hint = gatewayError != null ? gatewayError.resolveHint() : null;
        // Unknown codes fall back to a generic message; for example, code 7 with msg "bad" gives
        // "Temu API error: 7 bad".
        String message = gatewayError != null
            ? gatewayError.formatMessage(errorMsg)
            : ("Temu API error: " + errorCode + " " + errorMsg);
        if (!requestId.isEmpty()) {
            message += " (requestId=" + requestId + ")";
        }
        // An empty requestId is stored as null, so callers can test for its presence with a null
        // check.
        return new TemuApiException(message, errorCode, errorMsg, description, hint,
            requestId.isEmpty() ? null : requestId);
    }
}
