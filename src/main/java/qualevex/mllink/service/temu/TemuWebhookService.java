/*
 * Receives Temu webhook calls. receive takes the eventData string from the JSON body. When
 * verification is on and an app secret is set, it decrypts the data and checks the x-tm-signature
 * header; otherwise it accepts the call and decrypts only as a best effort. Accepted events become
 * map records, kept in an in-memory queue of the newest 100 that getRecentEvents exposes, and are
 * handed to a two-thread executor that logs them.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.annotation.PreDestroy;

import qualevex.mllink.client.temu.TemuWebhookCrypto;
import qualevex.mllink.client.temu.TemuWebhookSignatureService;
import qualevex.mllink.config.temu.TemuProperties;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TemuWebhookService {

    /**
     * Cap for recentEvents, enforced by storeEvent.
     */
    private static final int MAX_STORED_EVENTS = 100;

    private final ObjectMapper objectMapper;
    private final TemuProperties temuProperties;
    private final TemuWebhookCrypto webhookCrypto;
    private final TemuWebhookSignatureService webhookSignatureService;

    /**
     * Runs processEventAsync off the request thread; shutdownWebhookExecutor stops it when the
     * bean is destroyed.
     */
    private final ExecutorService webhookExecutor = Executors.newFixedThreadPool(2);
    /**
     * Concurrent FIFO shared by request threads and readers, with the newest records at the tail.
     */
    private final ConcurrentLinkedQueue<Map<String, Object>> recentEvents = new ConcurrentLinkedQueue<Map<String, Object>>();

    public WebhookReceiveResult receive(String rawBody, Map<String, String> headers) throws IOException {
        log.info("Temu webhook received. eventCode={}", header(headers, "x-tm-event-code"));
        // A body that is not valid JSON makes readTree throw here, before any verification, and
        // the IOException reaches the caller.
        String encryptedEventData = extractEncryptedEventData(rawBody);
        String decryptedEventData = null;
        boolean signatureValid = false;
        String signatureError = null;

        // Decryption and signing failures are caught and recorded, leaving signatureValid false,
        // so the call is rejected instead of throwing.
        if (shouldVerifySignature()) {
            try {
                decryptedEventData = webhookCrypto.decrypt(encryptedEventData, temuProperties.getAppSecret());
                Map<String, String> signMap = webhookSignatureService.buildSignMap(headers, decryptedEventData);
                String providedSignature = header(headers, "x-tm-signature");
                signatureValid = webhookSignatureService.verify(signMap, temuProperties.getAppSecret(), providedSignature);
                if (!signatureValid) {
                    signatureError = "Signature is not valid";
                }
            } catch (Exception ex) {
                signatureError = ex.getMessage();
                log.warn("Temu webhook verify failed: {}", ex.getMessage());
            }
        } else {
            // Without verification every call is accepted. Decryption runs only when both
            // eventData and the secret are non-empty, and a failure leaves decryptedEventData
            // null.
            signatureValid = true;
            if (encryptedEventData != null && !encryptedEventData.isEmpty()
                    && temuProperties.getAppSecret() != null && !temuProperties.getAppSecret().isEmpty()) {
                try {
                    decryptedEventData = webhookCrypto.decrypt(encryptedEventData, temuProperties.getAppSecret());
                } catch (Exception ex) {
                    log.warn("Temu webhook decrypt skipped/failed: {}", ex.getMessage());
                }
            }
        }

        if (!signatureValid) {
            return WebhookReceiveResult.invalidSignature(signatureError);
        }

        // Rejected calls return before this point, so neither the queue nor the executor sees
        // them.
        Map<String, Object> event = buildEventRecord(headers, rawBody, encryptedEventData, decryptedEventData);
        storeEvent(event);
        // The response does not wait for processing, and the same map object is held by the queue.
        webhookExecutor.execute(() -> processEventAsync(event));
        return WebhookReceiveResult.success();
    }

    public Map<String, Object> getRecentEvents() {
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        result.put("count", recentEvents.size());
        result.put("events", recentEvents.toArray());
        return result;
    }

    /**
     * Acknowledgement body: {"result":{}}.
     */
    public Map<String, Object> successResponseBody() {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("result", new LinkedHashMap<String, Object>());
        return body;
    }

    /**
     * Verification needs both the flag and a non-blank secret. With the flag on but no secret,
     * calls are accepted unverified.
     */
    private boolean shouldVerifySignature() {
        if (!temuProperties.isWebhookVerifyEnabled()) {
            return false;
        }
        return temuProperties.getAppSecret() != null && !temuProperties.getAppSecret().trim().isEmpty();
    }

    @PreDestroy
    public void shutdownWebhookExecutor() {
        webhookExecutor.shutdown();
    }

    private void processEventAsync(Map<String, Object> event) {
        log.info("Temu webhook async processing eventCode={} receivedAt={}",
                event.get("eventCode"),
                event.get("receivedAt"));
    }

    /**
     * Prefers decrypted data parsed as JSON, then the raw body parsed as JSON; text that fails to
     * parse is kept under payloadRaw. A blank decrypted string falls through to the raw body.
     */
    private Map<String, Object> buildEventRecord(
            Map<String, String> headers,
            String rawBody,
            String encryptedEventData,
            String decryptedEventData) throws IOException {
        Map<String, Object> event = new LinkedHashMap<String, Object>();
        event.put("receivedAt", LocalDateTime.now().toString());
        event.put("eventCode", header(headers, "x-tm-event-code"));
        event.put("appKey", header(headers, "x-tm-app-key"));
        event.put("timestamp", header(headers, "x-tm-timestamp"));
        event.put("headers", headers);

        if (encryptedEventData != null) {
            event.put("eventDataEncrypted", encryptedEventData);
        }

        if (decryptedEventData != null && !decryptedEventData.trim().isEmpty()) {
            event.put("eventDataDecrypted", decryptedEventData);
            try {
                JsonNode payload = objectMapper.readTree(decryptedEventData);
                event.put("payload", payload);
            } catch (IOException ex) {
                event.put("payloadRaw", decryptedEventData);
            }
        } else if (rawBody != null && !rawBody.trim().isEmpty()) {
            try {
                event.put("payload", objectMapper.readTree(rawBody));
            } catch (IOException ex) {
                event.put("payloadRaw", rawBody);
            }
        }

        return event;
    }

    /**
     * Returns null for a blank body or a missing or JSON-null eventData; otherwise returns the
     * field's text.
     */
    private String extractEncryptedEventData(String rawBody) throws IOException {
        if (rawBody == null || rawBody.trim().isEmpty()) {
            return null;
        }
        JsonNode root = objectMapper.readTree(rawBody);
        JsonNode eventData = root.get("eventData");
        if (eventData == null || eventData.isNull()) {
            return null;
        }
        return eventData.asText();
    }

    // Exact key first, then case-insensitive match
    private String header(Map<String, String> headers, String canonicalName) {
        // For x-tm-signature, a map holding X-TM-Signature misses the exact lookup and is matched
        // by the loop. A null map gives null.
        if (headers == null) {
            return null;
        }
        if (headers.containsKey(canonicalName)) {
            return headers.get(canonicalName);
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            if (canonicalName.equalsIgnoreCase(entry.getKey())) {
                return entry.getValue();
            }
        }
        return null;
    }

    /**
     * Adds first, then polls from the head: with 101 stored, the oldest is removed and 100 remain.
     */
    private void storeEvent(Map<String, Object> event) {
        recentEvents.add(event);
        while (recentEvents.size() > MAX_STORED_EVENTS) {
            recentEvents.poll();
        }
    }

    /**
     * Result of receive: valid with no message, or invalid with the verification error, which is
     * null if the exception had no message.
     */
    public static final class WebhookReceiveResult {
        private final boolean valid;
        private final String errorMessage;

        private WebhookReceiveResult(boolean valid, String errorMessage) {
            this.valid = valid;
            this.errorMessage = errorMessage;
        }

        public static WebhookReceiveResult success() {
            return new WebhookReceiveResult(true, null);
        }

        public static WebhookReceiveResult invalidSignature(String message) {
            return new WebhookReceiveResult(false, message);
        }

        public boolean isValid() {
            return valid;
        }

        public String getErrorMessage() {
            return errorMessage;
        }
    }
}
