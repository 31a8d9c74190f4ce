/*
 * Holds a fixed, read-only table of Temu webhook event codes with Korean labels, kept in insertion
 * order. isKnown answers whether a code is in the table, and spec returns the table together with
 * the subscribe and receive endpoint strings as one new map on each call.
 */
package qualevex.mllink.config.temu;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Temu 메시지 푸시(Webhook) 이벤트 코드.
 */
public final class TemuWebhookEventCatalog {

    private static final Map<String, String> EVENTS;

    static {
        Map<String, String> events = new LinkedHashMap<>();
        events.put("bg_order_status_change_event", "주문 상태 변경");
        events.put("bg_aftersales_status_change_event", "애프터서비스 상태 변경");
        events.put("bg_cancel_order_status_change_event", "주문 취소 상태 변경");
        events.put("bg_goods_status_change_event", "상품 상태 변경");
        events.put("bg_price_order_change_event", "가격 조정 요청 변경");
        EVENTS = Collections.unmodifiableMap(events);
    }

    private TemuWebhookEventCatalog() {
    }

    public static boolean isKnown(String eventCode) {
        // Surrounding spaces are ignored, so " bg_goods_status_change_event " counts as known.
        // Null returns false, and letter case must match exactly.
        return eventCode != null && EVENTS.containsKey(eventCode.trim());
    }

    public static Map<String, Object> spec() {
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("events", EVENTS);
        spec.put("subscribeEndpoint", "POST /temu/api/v1/webhook/updateMessageSubscription");
        spec.put("receiveEndpoint", "POST /temu/webhook/receive");
        return spec;
    }
}
