/*
 * Sends Temu Open API calls as signed JSON POSTs to the configured gateway and returns the parsed
 * response. execute is the entry point. In mock mode it returns a canned success; otherwise it
 * throttles, posts, and retries on the gateway's rate-limit error code up to a configured count
 * before raising TemuApiException. post merges the business params with the common params and adds
 * an MD5 sign computed over all of them; sign is public and static. nextCallNanos is shared across
 * threads under the instance lock, so concurrent callers are spaced to the configured QPS.
 */
package qualevex.mllink.client.temu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.exception.TemuApiException;
import qualevex.mllink.exception.temu.TemuGatewayErrorCode;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.stereotype.Component;

/**
 * Temu Open API 게이트웨이 호출 (POST JSON, MD5 sign).
 */
@Slf4j
@Component
@RequiredArgsConstructor
public class TemuApiClient {

    private static final String ACCESS_TOKEN_CREATE = "bg.open.accesstoken.create";
    private static final String ACCESS_TOKEN_INFO = "bg.open.accesstoken.info.get";

    /**
     * Returned only by mockResponse for the two access-token types.
     */
    private static final String MOCK_ACCESS_TOKEN = "mock-access-token";
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    private final TemuProperties temuProperties;
    /**
     * One client per bean instance, reused for every call: 30 s to connect, 60 s to read.
     */
    private final OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build();
    /**
     * Earliest nanoTime at which the next gateway call may start. It is read and advanced only
     * inside the synchronized block of throttle.
     */
    private long nextCallNanos;

    /**
     * Exchanges an authorization code for a token, so no access token is passed.
     */
    public JsonNode createAccessToken(String code) throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("code", code);
        return execute(ACCESS_TOKEN_CREATE, params, null);
    }

    /**
     * Sends no business params; the token being queried travels as the common access_token param.
     */
    public JsonNode getAccessTokenInfo(String accessToken) throws IOException {
        return execute(ACCESS_TOKEN_INFO, new LinkedHashMap<>(), accessToken);
    }

    /**
     * Returns the gateway JSON when success is true or absent. Otherwise it throws
     * TemuApiException, unless the error is the rate-limit code and retries remain. With a max of
     * 2 attempts, the request can be posted three times: retry 0 and 1 fail and continue, and the
     * failure at retry 2 is thrown because 2 < 2 is false.
     */
    public JsonNode execute(String type, Map<String, Object> params, String accessToken) throws IOException {
        if (temuProperties.isMockEnabled()) {
            return mockResponse(type);
        }
        for (int retry = 0; ; retry++) {
            throttle();
            JsonNode json = post(type, params, accessToken);
            // asBoolean(true) treats a missing success field as success, so responses without it
            // are returned as they are.
            if (json.path("success").asBoolean(true)) {
                return json;
            }
            // A retry also passes through throttle on the next loop pass, so the fixed retry delay
            // is added on top of the QPS spacing.
            if (temuProperties.isRateLimitEnabled()
                    && json.path("errorCode").asInt() == TemuGatewayErrorCode.RATE_LIMIT.getCode()
                    && retry < temuProperties.getRateLimitRetryMaxAttempts()) {
                log.warn("Temu rate limit type={} retry={}", type, retry + 1);
                sleep(temuProperties.getRateLimitRetryDelayMs());
                continue;
            }
            // Any other failure is converted from the gateway body, as is a rate-limit error when
            // limiting is disabled or retries are used up.
            throw TemuApiException.fromGatewayResponse(json);
        }
    }

    /**
     * Params are copied into a new map, so the caller's map is not modified and the common keys
     * put below override any business key with the same name.
     */
    private JsonNode post(String type, Map<String, Object> params, String accessToken) throws IOException {
        Map<String, Object> body = new LinkedHashMap<>();
        if (params != null) {
            body.putAll(params);
        }
        body.put(TemuCommonParams.TYPE, type);
        body.put(TemuCommonParams.APP_KEY, temuProperties.getAppKey());
        // A null or empty token is left out entirely, so it is not part of the sign either.
        if (accessToken != null && !accessToken.isEmpty()) {
            body.put(TemuCommonParams.ACCESS_TOKEN, accessToken);
        }
        // The timestamp is taken in epoch seconds at post time, so each retry is built and signed
        // again.
        body.put(TemuCommonParams.TIMESTAMP, Instant.now().getEpochSecond());
        body.put(TemuCommonParams.DATA_TYPE, TemuCommonParams.DATA_TYPE_JSON);
        // sign must be put last: it is computed over every entry put before it, and sign() skips
        // any sign key that is already present.
        body.put(TemuCommonParams.SIGN, sign(body, temuProperties.getAppSecret()));

        Request request = new Request.Builder()
                .url(temuProperties.getGatewayUrl())
                .post(RequestBody.create(JSON, MAPPER.writeValueAsString(body)))
                .build();
        try (Response response = httpClient.newCall(request).execute()) {
            // The body is read before the status check so that an error message can include it; a
            // null body becomes an empty string.
            String text = response.body() == null ? "" : response.body().string();
            // A non-2xx status throws straight out of execute without retrying; only a rate-limit
            // errorCode inside a successful HTTP response is retried.
            if (!response.isSuccessful()) {
                throw new TemuApiException("Temu gateway HTTP " + response.code() + " type=" + type + " body=" + text);
            }
            return MAPPER.readTree(text);
        }
    }

    /**
     * sign 을 뺀 파라미터를 이름순으로 name+value 로 잇고(문자열은 그대로, 그 외는 JSON),
     * 앞뒤에 app_secret 을 붙여 MD5 한 대문자 hex.
     */
    public static String sign(Map<String, ?> params, String appSecret) {
        // A null secret is treated as empty, at both ends of the source string.
        StringBuilder source = new StringBuilder(appSecret == null ? "" : appSecret);
        try {
            // TreeMap orders the keys by natural String order, which gives the by-name sort. For
            // example, {type: "a", timestamp: 1700} with secret S gives the source S +
            // "timestamp1700" + "typea" + S.
            for (Map.Entry<String, ?> entry : new TreeMap<String, Object>(params).entrySet()) {
                if (TemuCommonParams.SIGN.equals(entry.getKey())) {
                    continue;
                }
                Object value = entry.getValue();
                // Strings are appended as they are. Numbers, booleans, maps and lists use their
                // JSON text, so a nested map adds its JSON object text and a null value adds the
                // text null.
                source.append(entry.getKey())
                        .append(value instanceof String ? (String) value : MAPPER.writeValueAsString(value));
            }
            source.append(appSecret == null ? "" : appSecret);
            // The source is hashed as UTF-8 bytes.
            byte[] digest = MessageDigest.getInstance("MD5").digest(source.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // %02X turns each byte, including negative ones, into two uppercase hex digits, giving
            // 32 characters for the 16-byte MD5 digest.
            for (byte b : digest) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (IOException | NoSuchAlgorithmException e) {
            throw new IllegalStateException("Temu sign 생성 실패", e);
        }
    }

    /** 초당 qps 건을 넘지 않도록 다음 호출 시각을 예약하고 그때까지 기다린다. */
    private void throttle() {
        // Throttling is skipped when limiting is off or QPS is zero or negative. This also keeps
        // the division below from dividing by zero.
        if (!temuProperties.isRateLimitEnabled() || temuProperties.getRateLimitQps() <= 0) {
            return;
        }
        long waitNanos;
        // Only the reservation is locked. The sleep happens outside the lock, so other threads can
        // reserve their own later slots in the meantime.
        synchronized (this) {
            long now = System.nanoTime();
            waitNanos = nextCallNanos - now;
            // Each call moves the slot forward by one interval from whichever is later, now or the
            // previous slot. At 5 QPS the interval is 200 ms, so three calls at the same instant
            // wait 0, 200 and 400 ms.
            nextCallNanos = Math.max(now, nextCallNanos)
                    + TimeUnit.SECONDS.toNanos(1) / temuProperties.getRateLimitQps();
        }
        // The wait is truncated to whole milliseconds, so a wait under 1 ms becomes sleep(0).
        if (waitNanos > 0) {
            sleep(TimeUnit.NANOSECONDS.toMillis(waitNanos));
        }
    }

    /**
     * Used both for QPS spacing and for the rate-limit retry delay.
     */
    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored before converting to TemuApiException, so code
            // further up can still see the interruption.
            Thread.currentThread().interrupt();
            throw new TemuApiException("Temu 호출 대기 중 중단되었습니다.", e);
        }
    }

    /**
     * Mock replies always report success with the SUCCESS code and echo the type. Only the two
     * token types also get the fixed access token.
     */
    private JsonNode mockResponse(String type) {
        ObjectNode root = MAPPER.createObjectNode();
        root.put("success", true);
        root.put("errorCode", TemuGatewayErrorCode.SUCCESS.getCode());
        ObjectNode result = root.putObject("result");
        result.put("type", type);
        if (ACCESS_TOKEN_CREATE.equals(type) || ACCESS_TOKEN_INFO.equals(type)) {
            result.put("accessToken", MOCK_ACCESS_TOKEN);
        }
        return root;
    }
}
