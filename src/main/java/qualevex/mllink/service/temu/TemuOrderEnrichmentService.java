/*
 * For each parentOrderSn in params.items, calls TemuOrderService twice, once for shipping info and
 * once for amount. It returns their result nodes per order, in input order, together with a count.
 * Items may be maps holding parentOrderSn or bare values, and an items entry that is not a list
 * yields count 0. Calls run one after another with no batching.
 */
package qualevex.mllink.service.temu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.exception.TemuApiException;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * 여러 주문(parentOrderSn)의 배송 정보와 금액을 한 번에 모은다.
 */
@Service
@RequiredArgsConstructor
public class TemuOrderEnrichmentService {

    private final TemuOrderService temuOrderService;

    public Map<String, Object> enrich(String userId, Map<String, Object> params) throws IOException {
        Object rawItems = params.get("items");
        List<?> items = rawItems instanceof List ? (List<?>) rawItems : new ArrayList<>();
        List<Map<String, Object>> enriched = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            Object item = items.get(i);
            Object sn = item instanceof Map ? ((Map<?, ?>) item).get("parentOrderSn") : item;
            // A blank or missing number stops the whole request at that index, after earlier items
            // have already been queried. For example, ["A", {}] fails with items[1] once A's two
            // calls are done.
            if (sn == null || String.valueOf(sn).trim().isEmpty()) {
                throw new TemuApiException("items[" + i + "].parentOrderSn 가 필요합니다.");
            }
            String parentOrderSn = String.valueOf(sn).trim();
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("parentOrderSn", parentOrderSn);
            row.put("shippingInfo", temuOrderService.getOrderShippingInfo(userId, query(parentOrderSn)).path("result"));
            row.put("amount", temuOrderService.getOrderAmount(userId, query(parentOrderSn)).path("result"));
            enriched.add(row);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("count", enriched.size());
        result.put("items", enriched);
        return result;
    }

    /**
     * Builds a new map per call, so the two service calls never share a query object.
     */
    private Map<String, Object> query(String parentOrderSn) {
        Map<String, Object> query = new LinkedHashMap<>();
        query.put("parentOrderSn", parentOrderSn);
        return query;
    }
}
