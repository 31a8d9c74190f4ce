/*
 * Edits a list-request parameter map in place: it moves alternative keys onto the one key each
 * endpoint uses, fills page defaults, caps pageSize at 100 and turns second timestamps into
 * milliseconds. The query variants gather dates under crtFrom/crtTo and text under searchText. The
 * retrieve variants use goodsCreateTimeFrom/To and goodsName, so the same alias moves in opposite
 * directions depending on the entry point. In every entry point the alias copying runs before
 * toMillisIfSeconds, so a value that arrives under any alias is still converted.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

/**
 * 상품/SKU 목록 요청 파라미터의 경로별 alias 와 시간 단위를 보정한다.
 */
public final class TemuGoodsListRequestNormalizer {

    private TemuGoodsListRequestNormalizer() {
    }

    /** 목록 조회용 — searchText, crtFrom/crtTo, goodsStatusChangeTimeFrom/To 로 정규화 */
    public static void normalizeGoodsListQuery(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        // pageNo defaults to 1 only when neither pageNo nor pageToken was supplied.
        applyPageDefaults(params, true);
        // goodsSearchType is filled in only when none of these four filter keys is present, even
        // if one is present with a null value.
        if (!params.containsKey("goodsSearchType")
                && !params.containsKey("goodsStatusFilterType")
                && !params.containsKey("goodsIdList")
                && !params.containsKey("outGoodsSnList")) {
            // 다른 조회 조건이 없으면 기본 검색 타입
            params.put("goodsSearchType", 1);
        }
        normalizeListQuerySearchAndTime(params);
    }

    /** 목록 retrieve 용 — goodsName, goodsCreateTimeFrom/To, goodsStatusChangeTimeFrom/To 로 정규화 */
    public static void normalizeGoodsListRetrieve(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        // The retrieve path defaults pageSize to 25 and sets no pageNo.
        if (!params.containsKey("pageSize")) {
            params.put("pageSize", 25);
        }
        capPageSize(params, 100);

        // The first alias that reaches an empty target wins, and later ones are only removed: with
        // crtFrom=10 and createdAtStart=20, goodsCreateTimeFrom becomes 10 and both source keys
        // are removed.
        copyAlias(params, "crtFrom", "goodsCreateTimeFrom");
        copyAlias(params, "crtTo", "goodsCreateTimeTo");
        copyAlias(params, "createdAtStart", "goodsCreateTimeFrom");
        copyAlias(params, "createdAtEnd", "goodsCreateTimeTo");
        copyAlias(params, "createTimeStart", "goodsCreateTimeFrom");
        copyAlias(params, "createTimeEnd", "goodsCreateTimeTo");
        copyAlias(params, "goodsStatusChangeTimeStart", "goodsStatusChangeTimeFrom");
        copyAlias(params, "goodsStatusChangeTimeEnd", "goodsStatusChangeTimeTo");
        // Runs in the opposite direction to the query path, which folds goodsName into searchText.
        copyAlias(params, "searchText", "goodsName");
        toMillisIfSeconds(params, "goodsCreateTimeFrom");
        toMillisIfSeconds(params, "goodsCreateTimeTo");
        toMillisIfSeconds(params, "goodsStatusChangeTimeFrom");
        toMillisIfSeconds(params, "goodsStatusChangeTimeTo");
    }

    /** SKU 목록 조회용 */
    public static void normalizeSkuListQuery(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        applyPageDefaults(params, true);
        if (!params.containsKey("skuSearchType")
                && !params.containsKey("skuStatusFilterType")
                && !params.containsKey("skuIdList")) {
            // 다른 조회 조건이 없으면 기본 skuSearchType
            params.put("skuSearchType", 2);
        }
        normalizeListQuerySearchAndTime(params);
        // These SKU-specific aliases are handled after the shared goods aliases and converted
        // separately.
        copyAlias(params, "skuStatusChangeTimeStart", "skuStatusChangeTimeFrom");
        copyAlias(params, "skuStatusChangeTimeEnd", "skuStatusChangeTimeTo");
        toMillisIfSeconds(params, "skuStatusChangeTimeFrom");
        toMillisIfSeconds(params, "skuStatusChangeTimeTo");
    }

    /** SKU 목록 retrieve 용 */
    public static void normalizeSkuListRetrieve(Map<String, Object> params) {
        if (params == null) {
            return;
        }
        if (!params.containsKey("pageSize")) {
            params.put("pageSize", 25);
        }
        capPageSize(params, 100);
        copyAlias(params, "crtFrom", "goodsCreateTimeFrom");
        copyAlias(params, "crtTo", "goodsCreateTimeTo");
        copyAlias(params, "createdAtStart", "goodsCreateTimeFrom");
        copyAlias(params, "createdAtEnd", "goodsCreateTimeTo");
        copyAlias(params, "searchText", "goodsName");
        toMillisIfSeconds(params, "goodsCreateTimeFrom");
        toMillisIfSeconds(params, "goodsCreateTimeTo");
        // SKU status-change times are converted here but not aliased, so they must arrive under
        // these exact keys.
        toMillisIfSeconds(params, "skuStatusChangeTimeFrom");
        toMillisIfSeconds(params, "skuStatusChangeTimeTo");
    }

    /**
     * Unlike copyAlias, this copies goodsName into searchText without removing goodsName, and only
     * when the name is non-blank. keyword and query then fill searchText only if it is still
     * empty, and are removed either way.
     */
    private static void normalizeListQuerySearchAndTime(Map<String, Object> params) {
        if (!params.containsKey("searchText") && params.containsKey("goodsName")) {
            Object name = params.get("goodsName");
            if (name != null && String.valueOf(name).trim().length() > 0) {
                params.put("searchText", name);
            }
        }
        copyAlias(params, "keyword", "searchText");
        copyAlias(params, "query", "searchText");

        copyAlias(params, "createdAtStart", "crtFrom");
        copyAlias(params, "createdAtEnd", "crtTo");
        copyAlias(params, "createTimeStart", "crtFrom");
        copyAlias(params, "createTimeEnd", "crtTo");
        copyAlias(params, "crtTimeStart", "crtFrom");
        copyAlias(params, "crtTimeEnd", "crtTo");
        // A goodsCreateTime value is folded into crtFrom/crtTo and removed, which is the reverse
        // of the retrieve path.
        copyAlias(params, "goodsCreateTimeFrom", "crtFrom");
        copyAlias(params, "goodsCreateTimeTo", "crtTo");
        copyAlias(params, "goodsStatusChangeTimeStart", "goodsStatusChangeTimeFrom");
        copyAlias(params, "goodsStatusChangeTimeEnd", "goodsStatusChangeTimeTo");
        copyAlias(params, "statusChangeTimeFrom", "goodsStatusChangeTimeFrom");
        copyAlias(params, "statusChangeTimeTo", "goodsStatusChangeTimeTo");

        toMillisIfSeconds(params, "crtFrom");
        toMillisIfSeconds(params, "crtTo");
        toMillisIfSeconds(params, "goodsStatusChangeTimeFrom");
        toMillisIfSeconds(params, "goodsStatusChangeTimeTo");
    }

    /**
     * pageNumber is moved into pageNo only when pageNo is absent, so if both are present
     * pageNumber stays in the map. Both shown callers pass true.
     */
    private static void applyPageDefaults(Map<String, Object> params, boolean defaultPageNo) {
        if (!params.containsKey("pageNo") && params.containsKey("pageNumber")) {
            params.put("pageNo", params.remove("pageNumber"));
        }
        if (defaultPageNo
                && !params.containsKey("pageNo")
                && !params.containsKey("pageToken")) {
            params.put("pageNo", 1);
        }
        if (!params.containsKey("pageSize")) {
            params.put("pageSize", 20);
        }
        capPageSize(params, 100);
    }

    /**
     * Only Number values are capped, so a String "500" or a negative number is left unchanged.
     */
    private static void capPageSize(Map<String, Object> params, int max) {
        Object pageSize = params.get("pageSize");
        if (pageSize instanceof Number && ((Number) pageSize).intValue() > max) {
            params.put("pageSize", max);
        }
    }

    /**
     * An existing target value is never overwritten, and the source key is removed even when its
     * value was not used. A null source value is still copied into an absent target.
     */
    private static void copyAlias(Map<String, Object> params, String fromKey, String toKey) {
        if (!params.containsKey(fromKey)) {
            return;
        }
        Object value = params.get(fromKey);
        if (!params.containsKey(toKey)) {
            params.put(toKey, value);
        }
        if (!fromKey.equals(toKey)) {
            params.remove(fromKey);
        }
    }

    /** 초 단위로 보이는 값(1e11 미만 양수)이면 ms 로 변환하고, 숫자 문자열은 Long 으로 바꾼다 */
    static void toMillisIfSeconds(Map<String, Object> params, String key) {
        if (!params.containsKey(key) || params.get(key) == null) {
            return;
        }
        Long value = toLong(params.get(key));
        if (value == null) {
            return;
        }
        // For example, 1700000000 becomes 1700000000000, while 1700000000000 is kept. Zero and
        // negative values are kept, but a numeric string is still stored back as a Long.
        if (value > 0 && value < 100000000000L) {
            params.put(key, value * 1000L);
        } else {
            params.put(key, value);
        }
    }

    /**
     * Numbers are truncated by longValue, so 1.9 becomes 1. A decimal string such as "1.5" fails
     * to parse and returns null, which leaves the map entry as it was.
     */
    private static Long toLong(Object value) {
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.isEmpty()) {
                return null;
            }
            try {
                return Long.parseLong(s);
            } catch (NumberFormatException ignored) {
                return null;
            }
        }
        return null;
    }
}
