/*
 * Verifies webhook signatures. buildSignMap gathers the three x-tm headers and the decrypted event
 * data under the names the signing recipe uses. verify compares the caller's signature with
 * TemuApiClient.sign over that map and the app secret, so decryption must happen first.
 */
package qualevex.mllink.client.temu;

import java.util.Map;
import java.util.TreeMap;

import org.springframework.stereotype.Component;

/**
 * Temu 웹훅 서명 검증 — x-tm-* 헤더와 복호화한 eventData 를 게이트웨이와 같은 MD5 sign 으로 비교.
 */
@Component
public class TemuWebhookSignatureService {

    public static final String HEADER_APP_KEY = "x-tm-app-key";
    public static final String HEADER_EVENT_CODE = "x-tm-event-code";
    public static final String HEADER_TIMESTAMP = "x-tm-timestamp";

    public Map<String, String> buildSignMap(Map<String, String> headers, String decryptedEventData) {
        // Lookup ignores case, so "X-TM-App-Key" and "x-tm-app-key" both match; a missing header
        // becomes a null value.
        Map<String, String> byLowerName = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            byLowerName.putAll(headers);
        }
        // Natural ordering keeps the keys sorted by name.
        Map<String, String> signMap = new TreeMap<>();
        signMap.put("app_key", byLowerName.get(HEADER_APP_KEY));
        signMap.put("event_code", byLowerName.get(HEADER_EVENT_CODE));
        signMap.put("timestamp", byLowerName.get(HEADER_TIMESTAMP));
        signMap.put("event_data", decryptedEventData);
        return signMap;
    }

    public boolean verify(Map<String, String> signMap, String appSecret, String providedSignature) {
        // The comparison is trimmed and ignores case, so a lowercase hex signature still matches;
        // a null signature never does.
        return providedSignature != null
                && providedSignature.trim().equalsIgnoreCase(TemuApiClient.sign(signMap, appSecret));
    }
}
