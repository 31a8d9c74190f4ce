/*
 * Checks a stock-edit parameter map and throws TemuApiException with a field-specific message on
 * the first problem it finds. validate() requires goodsId, then detectMode() picks between an
 * absolute-target list and a delta list, which must not both be non-empty, and the matching list
 * validator checks each entry. The entries share helpers: requireField checks presence, parseInt
 * coerces integers, and a set kept per list rejects repeated skuIds. asMapList normalizes raw list
 * values and drops non-map elements, so such elements neither count toward non-emptiness nor get
 * validated.
 */
package qualevex.mllink.client.temu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qualevex.mllink.exception.TemuApiException;

/**
 * edit 재고 요청 검증.
 */
public final class TemuStockEditRequestValidator {

    /**
     * These are inclusive bounds for stockTarget only; stockDiff is checked just for being an
     * integer.
     */
    public static final int MIN_STOCK_TARGET = 0;
    public static final int MAX_STOCK_TARGET = 999999;

    public enum StockEditMode {
        /** skuStockTargetList (절대 전량 재고) */
        FULL,
        /** skuStockChangeList (재고 증감) */
        INCREMENTAL
    }

    private TemuStockEditRequestValidator() {
    }

    /**
     * An empty list counts as absent, so target=[] with a non-empty change list resolves to
     * INCREMENTAL. Two non-empty lists throw, and so do none.
     */
    public static StockEditMode detectMode(Map<String, Object> params) {
        boolean hasTarget = hasNonEmptyList(params, "skuStockTargetList");
        boolean hasChange = hasNonEmptyList(params, "skuStockChangeList");
        if (hasTarget && hasChange) {
            throw new TemuApiException("skuStockTargetList(FULL)와 skuStockChangeList(INCREMENTAL)를 동시에 사용할 수 없습니다.");
        }
        if (hasTarget) return StockEditMode.FULL;
        if (hasChange) return StockEditMode.INCREMENTAL;
        throw new TemuApiException("skuStockTargetList(FULL) 또는 skuStockChangeList(INCREMENTAL) 중 하나가 필요합니다.");
    }

    public static void validate(Map<String, Object> params) {
        // A null or empty map is rejected up front with the goodsId message, which also keeps the
        // later params.get calls off a null map.
        if (params == null || params.isEmpty()) {
            throw new TemuApiException("goodsId가 필요합니다.");
        }
        requireGoodsId(params);
        StockEditMode mode = detectMode(params);
        if (mode == StockEditMode.FULL) {
            validateTargetList(asMapList(params.get("skuStockTargetList")));
        } else {
            validateChangeList(asMapList(params.get("skuStockChangeList")));
        }
    }

    private static void requireGoodsId(Map<String, Object> params) {
        Object goodsId = params.get("goodsId");
        if (goodsId == null || String.valueOf(goodsId).trim().isEmpty()) {
            throw new TemuApiException("goodsId가 필요합니다.");
        }
    }

    private static void validateTargetList(List<Map<String, Object>> items) {
        if (items == null || items.isEmpty()) {
            throw new TemuApiException("skuStockTargetList 가 비어 있습니다.");
        }
        Set<String> skuIds = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            String prefix = "skuStockTargetList[" + i + "]";
            Object skuId = requireField(item, "skuId", prefix);
            // Keys compare by their string form, so Integer 7 and String "7" in the same list
            // count as the same skuId.
            String skuKey = String.valueOf(skuId);
            if (!skuIds.add(skuKey)) {
                throw new TemuApiException(prefix + ": 동일 skuId=" + skuId + " 가 중복되었습니다.");
            }
            // requireField does not check stockTarget. A missing value is caught instead by the
            // null check in parseInt, which gives a message naming the full path, such as
            // skuStockTargetList[0].stockTarget.
            Object stockTarget = item.get("stockTarget");
            validateStockTarget(stockTarget, prefix + ".stockTarget");
        }
    }

    private static void validateChangeList(List<Map<String, Object>> items) {
        if (items == null || items.isEmpty()) {
            throw new TemuApiException("skuStockChangeList 가 비어 있습니다.");
        }
        Set<String> skuIds = new HashSet<>();
        for (int i = 0; i < items.size(); i++) {
            Map<String, Object> item = items.get(i);
            String prefix = "skuStockChangeList[" + i + "]";
            Object skuId = requireField(item, "skuId", prefix);
            String skuKey = String.valueOf(skuId);
            if (!skuIds.add(skuKey)) {
                throw new TemuApiException(prefix + ": 동일 skuId=" + skuId + " 가 중복되었습니다.");
            }
            requireField(item, "stockDiff", prefix);
            validateStockDiff(item.get("stockDiff"), prefix + ".stockDiff");
        }
    }

    private static void validateStockTarget(Object value, String fieldName) {
        int stock = parseInt(value, fieldName);
        if (stock < MIN_STOCK_TARGET || stock > MAX_STOCK_TARGET) {
            throw new TemuApiException(fieldName + " 범위는 [" + MIN_STOCK_TARGET
                + ", " + MAX_STOCK_TARGET + "] 입니다. 현재: " + stock);
        }
    }

    private static void validateStockDiff(Object value, String fieldName) {
        parseInt(value, fieldName);
    }

    private static Object requireField(Map<String, Object> item, String field, String prefix) {
        if (!item.containsKey(field) || item.get(field) == null) {
            throw new TemuApiException(prefix + "." + field + " 가 필요합니다.");
        }
        return item.get(field);
    }

    /**
     * An Integer passes through unchanged; anything else is parsed from its string form. For
     * example, Long 5 becomes "5" and then 5, while Double 5.0 becomes "5.0" and is rejected, as
     * is any number outside int range.
     */
    private static int parseInt(Object value, String fieldName) {
        if (value == null) {
            throw new TemuApiException(fieldName + " 가 필요합니다.");
        }
        if (value instanceof Integer) {
            return (Integer) value;
        }
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException ex) {
            throw new TemuApiException(fieldName + " 는 정수여야 합니다.");
        }
    }

    private static boolean hasNonEmptyList(Map<String, Object> params, String field) {
        List<Map<String, Object>> list = asMapList(params.get(field));
        return list != null && !list.isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> asMapList(Object value) {
        // Returns null for a non-list value; callers treat null the same as an empty list.
        if (!(value instanceof List)) return null;
        List<?> raw = (List<?>) value;
        List<Map<String, Object>> result = new ArrayList<>();
        for (Object item : raw) {
            if (item instanceof Map) {
                result.add((Map<String, Object>) item);
            }
        }
        return result;
    }
}
