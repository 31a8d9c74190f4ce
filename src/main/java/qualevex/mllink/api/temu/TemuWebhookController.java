/*
 * Receives marketplace push messages over HTTP POST. It passes the raw body and every request
 * header to the webhook service and turns the service's verdict into either a 400 with an error
 * map or a 200 with the service's success body. The GET endpoints return the static integration
 * guide and event catalog, the configured receive URL and verification flag, and the recent events
 * held by the webhook service. One POST endpoint forwards a subscription update: it parses the
 * JSON body into a map and passes it, with the userId, to the message service. The controller
 * returns that service's JsonNode as is. All state lives in the injected services and properties.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import qualevex.mllink.client.temu.TemuWebhookIntegrationGuide;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.config.temu.TemuWebhookEventCatalog;
import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuWebhookMessageService;
import qualevex.mllink.service.temu.TemuWebhookService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Temu 메시지 푸시(Webhook) 수신 — Partner Platform에 등록할 HTTPS 콜백 URL.
 *
 * <p>등록 URL 예: https://your-domain.example/mllink-rest/temu/webhook/receive
 */
@Slf4j
@RestController
@Validated
@RequestMapping("/temu")
@RequiredArgsConstructor
public class TemuWebhookController {

    /**
     * The four final collaborators arrive through the Lombok-generated constructor, and the
     * controller keeps no state of its own.
     */
    private final TemuWebhookService temuWebhookService;
    private final TemuWebhookMessageService temuWebhookMessageService;
    private final TemuApiService temuApiService;
    private final TemuProperties temuProperties;

    /**
     * Temu Webhook 수신 (Partner Platform에 이 경로를 메시지 푸시 URL로 등록)
     */
    @PostMapping("/webhook/receive")
    public ResponseEntity<Map<String, Object>> receive(
            @RequestBody(required = false) String body,
            HttpServletRequest request) throws IOException {

        // The body is optional, so a push with no payload reaches the service as null, and the
        // service decides what an absent body means.
        Map<String, String> headers = extractHeaders(request);
        TemuWebhookService.WebhookReceiveResult result = temuWebhookService.receive(body, headers);

        // An invalid result yields 400 with a single-entry map holding the service's error message
        // under "error".
        if (!result.isValid()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("error", result.getErrorMessage());
            return ResponseEntity.badRequest().body(error);
        }

        // A valid push gets 200 with whatever body the service defines as success, the same body
        // that config() shows under successResponse.
        return ResponseEntity.ok(temuWebhookService.successResponseBody());
    }

    /**
     * Temu 메시지 푸시 연동 가이드
     */
    @GetMapping("/webhook/guide")
    public Map<String, Object> guide() {
        return TemuWebhookIntegrationGuide.spec();
    }

    /** Temu Webhook 이벤트 카탈로그 */
    @GetMapping("/webhook/eventCatalog")
    public Map<String, Object> eventCatalog() {
        return TemuWebhookEventCatalog.spec();
    }

    /**
     * Temu 콘솔에 등록할 수신 URL 안내
     */
    @GetMapping("/webhook/config")
    public Map<String, Object> config() {
        // LinkedHashMap keeps the keys in insertion order, so the JSON lists them in the order
        // they are put below.
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("receiveUrl", temuProperties.getWebhookReceiveUrl());
        body.put("webhookVerifyEnabled", temuProperties.isWebhookVerifyEnabled());
        body.put("description", "Partner Platform에 등록할 HTTPS Webhook 수신 URL");
        body.put("successResponse", temuWebhookService.successResponseBody());
        body.put("guideEndpoint", "GET /temu/webhook/guide");
        return body;
    }

    /**
     * 수신된 최근 이벤트 목록
     */
    @GetMapping("/webhook/events")
    public Map<String, Object> recentEvents() {
        return temuWebhookService.getRecentEvents();
    }

    /**
     * Partner → Temu: 메시지 구독 설정.
     */
    @PostMapping("/api/v1/webhook/updateMessageSubscription")
    public JsonNode updateMessageSubscription(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {

        // The raw JSON is parsed into a parameter map before forwarding, and userId is only logged
        // and passed through.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu updateMessageSubscription userId={}", userId);
        return temuWebhookMessageService.updateMessageSubscription(userId, params);
    }

    /**
     * Copies headers keyed by the name the container reports, and a repeated header keeps only the
     * value returned by getHeader. The servlet API lets getHeaderNames return null, which yields
     * an empty map. Keys are case-sensitive in HashMap, so lookups must use the container's
     * casing.
     */
    private Map<String, String> extractHeaders(HttpServletRequest request) {
        Map<String, String> headers = new HashMap<>();
        Enumeration<String> names = request.getHeaderNames();
        while (names != null && names.hasMoreElements()) {
            String name = names.nextElement();
            headers.put(name, request.getHeader(name));
        }
        return headers;
    }
}
