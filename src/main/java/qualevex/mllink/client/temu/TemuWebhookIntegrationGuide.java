/*
 * Describes how incoming webhook pushes are handled. A rules map names the signed headers, the
 * encrypted body format, how the key is derived, the signing recipe, the response codes and the
 * switch that skips checking. These rules sit beside four setup steps and the event list taken
 * from TemuWebhookEventCatalog, all joined by TemuGuideSteps. The map is rebuilt on every call.
 */
package qualevex.mllink.client.temu;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.config.temu.TemuWebhookEventCatalog;

/**
 * Temu 메시지 푸시(Webhook) 연동 규칙.
 */
public final class TemuWebhookIntegrationGuide {

    private TemuWebhookIntegrationGuide() {
    }

    public static Map<String, Object> spec() {
        Map<String, Object> rules = new LinkedHashMap<>();
        // The header names come from TemuWebhookSignatureService's constants, so this guide
        // matches the names that verification reads; only the signature header is written out
        // here.
        rules.put("headers", Arrays.asList(TemuWebhookSignatureService.HEADER_APP_KEY,
                TemuWebhookSignatureService.HEADER_EVENT_CODE, TemuWebhookSignatureService.HEADER_TIMESTAMP,
                "x-tm-signature"));
        rules.put("body", "{\"eventData\": Base64(AES/CBC/PKCS5Padding(json))}");
        rules.put("aes", "키와 IV 모두 app_secret 의 앞 16바이트");
        rules.put("sign", "app_key, event_code, timestamp, event_data(복호화 값)를 이름순으로 name+value 로 잇고 "
                + "앞뒤에 app_secret 을 붙인 MD5 대문자 hex = x-tm-signature");
        rules.put("response", "성공 시 HTTP 200 {\"result\":{}}, 서명 불일치 시 400");
        rules.put("verifySwitch", "temu.webhook-verify-enabled=false 면 서명 검사 생략");
        return new TemuGuideSteps()
                .add("수신 URL 등록 (temu.webhook-receive-url)", "GET /temu/webhook/config", null)
                .add("구독 설정", "POST /temu/api/v1/webhook/updateMessageSubscription", "bg.tmc.message.update")
                .add("이벤트 수신", "POST /temu/webhook/receive", null)
                .add("최근 수신 이벤트", "GET /temu/webhook/events", null)
                .guide("Webhook integration", "rules", rules, "events", TemuWebhookEventCatalog.spec().get("events"));
    }
}
