/*
 * Routes each Temu API call through the store resolved for the current request. It picks the store
 * sequence, looks up that store's access token, takes a per-store concurrency permit, and then
 * lets the client execute the call. A TemuApiException that carries a gateway code is logged and
 * rethrown. A response whose inner result reports failure is logged but still returned. The parse
 * helpers turn raw text into the mutable parameter maps that these calls take.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.client.temu.TemuApiClient;
import qualevex.mllink.exception.TemuApiException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

@Slf4j
@Service
@RequiredArgsConstructor
public class TemuApiService {

    private final TemuTokenService temuTokenService;
    private final TemuApiClient temuApiClient;
    private final TemuStoreRequestResolver temuStoreRequestResolver;
    private final TemuStoreConcurrencyLimiter temuStoreConcurrencyLimiter;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * 지정한 사용자·스토어의 access_token으로 Temu API를 호출한다.
     */
    public JsonNode invoke(String userId, String type, Map<String, Object> params) throws IOException {
        // The store sequence comes from the request resolver, so the same userId can target
        // different stores. The token lookup runs before the permit is taken, so the limiter does
        // not cover it.
        int seq = temuStoreRequestResolver.resolveSeq();
        String accessToken = temuTokenService.getAccessToken(userId, seq);
        // Try-with-resources closes the permit on return or on any exception, which frees the
        // store's slot even when execute throws.
        try (TemuStoreConcurrencyLimiter.Permit ignored =
                     temuStoreConcurrencyLimiter.acquire(userId, seq, type)) {
            JsonNode json = temuApiClient.execute(type, params, accessToken);
            logInnerResultFailure(userId, seq, type, params, json);
            return json;
        } catch (TemuApiException ex) {
            // Exceptions without a gateway error code pass through without being logged; in both
            // cases the original exception is rethrown unchanged.
            if (ex.getTemuErrorCode() != null) {
                log.warn("Temu API 실패 userId={} seq={} type={} errorCode={} errorMsg={} requestId={}",
                        userId, seq, type, ex.getTemuErrorCode(),
                        ex.getTemuErrorMsg(), ex.getTemuRequestId());
            }
            throw ex;
        }
    }

    private void logInnerResultFailure(
            String userId,
            int seq,
            String type,
            Map<String, Object> params,
            JsonNode json) {
        if (json == null) {
            return;
        }
        JsonNode result = json.get("result");
        if (result == null || !result.isObject() || !result.has("success")) {
            return;
        }
        // asBoolean(true) reads a JSON null or an object-valued success as success, so only a
        // false value (false, "false" or 0) is logged. For example,
        // {"result":{"success":false,"errorMsg":"x"},"requestId":"r1"} logs errorMsg=x
        // requestId=r1.
        if (result.get("success").asBoolean(true)) {
            return;
        }
        JsonNode msg = result.get("errorMsg");
        JsonNode requestId = json.get("requestId");
        log.warn("Temu API 결과 실패 userId={} seq={} type={} goodsId={} errorMsg={} requestId={}",
                userId,
                seq,
                type,
                params == null ? "" : params.get("goodsId"),
                msg == null || msg.isNull() ? "" : msg.asText(),
                requestId == null || requestId.isNull() ? "" : requestId.asText());
    }

    /**
     * 전달받은 access_token으로 Temu API를 직접 호출한다.
     */
    public JsonNode invokeWithAccessToken(String type, Map<String, Object> params, String accessToken)
            throws IOException {
        // Skips store resolution, the token service, the concurrency limiter and the inner-result
        // logging; the caller supplies the token.
        return temuApiClient.execute(type, params, accessToken);
    }

    public Map<String, Object> parseParams(String json) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        String trimmed = json.trim();
        // Strips one pair of surrounding single quotes, so '{"a":1}' becomes {"a":1}. The length
        // check keeps a lone ' from reaching substring(1, 0).
        if (trimmed.length() >= 2 && trimmed.startsWith("'") && trimmed.endsWith("'")) {
            trimmed = trimmed.substring(1, trimmed.length() - 1).trim();
        }
        return objectMapper.readValue(trimmed, new TypeReference<Map<String, Object>>() {
        });
    }

    public Map<String, Object> parseParamsIfJson(String raw) throws IOException {
        if (raw == null || raw.trim().isEmpty()) {
            return new LinkedHashMap<>();
        }
        String trimmed = raw.trim();
        // Text that does not start with { or [ yields an empty mutable map instead of a parse
        // error.
        if (!trimmed.startsWith("{") && !trimmed.startsWith("[")) {
            return new LinkedHashMap<>();
        }
        return parseParams(raw);
    }
}
