/*
 * Returns a fixed description of price-order status codes 1 to 5, keyed by the code as a string,
 * with the endpoint that queries them; a new map is built on every call.
 */
package qualevex.mllink.config.temu;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 가격 조정 요청(price order) 상태 코드.
 */
public final class TemuPriceOrderStatusCatalog {

    private TemuPriceOrderStatusCatalog() {
    }

    public static Map<String, Object> spec() {
        Map<String, Object> statuses = new LinkedHashMap<>();
        statuses.put("1", "셀러 확인 대기 — accept / reject / negotiate 가능");
        statuses.put("2", "수락됨 — 새 가격 적용");
        statuses.put("3", "거절됨");
        statuses.put("4", "협상 중 — Temu 응답 대기");
        statuses.put("5", "만료");
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("queryEndpoint", "POST /temu/api/v1/price/getGoodsPriceOrder");
        spec.put("statuses", statuses);
        return spec;
    }
}
