/*
 * Builds a descriptive map of the client's call-rate and retry settings from the values passed in.
 * It adds the rate-limit error code from TemuGatewayErrorCode and a sentence restating those
 * values; it only reports the settings and enforces nothing itself.
 */
package qualevex.mllink.client.temu;

import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.exception.temu.TemuGatewayErrorCode;

/**
 * TemuApiClient 호출 빈도 제한과 4000004 재시도 규칙.
 */
public final class TemuRateLimitRules {

    private TemuRateLimitRules() {
    }

    public static Map<String, Object> spec(int qps, boolean enabled, int retryMaxAttempts, long retryDelayMs) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("enabled", enabled);
        map.put("qps", qps);
        map.put("retryMaxAttempts", retryMaxAttempts);
        map.put("retryDelayMs", retryDelayMs);
        map.put("rateLimitErrorCode", TemuGatewayErrorCode.RATE_LIMIT.getCode());
        map.put("description", "enabled=true 이면 초당 qps 건까지만 호출하고, errorCode "
                + TemuGatewayErrorCode.RATE_LIMIT.getCode() + " 응답은 retryDelayMs 간격으로 최대 retryMaxAttempts 회 재시도합니다.");
        return map;
    }
}
