/*
 * Builds a goods list request for one of three status views without modifying the caller's map. It
 * copies the input, turns a fromDate/toDate day pair into KST epoch-millisecond bounds, and sets
 * the search and filter type from the enum. It then runs
 * TemuGoodsListRequestNormalizer.normalizeGoodsListQuery, and the enum's search type overwrites
 * any goodsSearchType the caller supplied.
 */
package qualevex.mllink.client.temu;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.exception.TemuApiException;

/**
 * 상품 목록을 비활성화 / 미완료 / 초안 상태로 조회하기 위한 요청 파라미터 팩토리.
 */
public final class TemuGoodsStatusListRequestFactory {

    /**
     * Day boundaries in applyDateRange are taken at midnight in this zone.
     */
    public static final ZoneId KST = ZoneId.of("Asia/Seoul");

    /** 1=비활성화 / 4=미완료 / 5=초안 (goodsSearchType) */
    public static final int SEARCH_ACTIVE_INACTIVE = 1;

    public static final int SEARCH_INCOMPLETE = 4;

    public static final int SEARCH_DRAFT = 5;

    /** 비활성화 하위 상태 코드 */
    static final List<Integer> INACTIVE_SUB_STATUSES = Arrays.asList(3001, 3002, 3003, 3004);

    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter COMPACT = DateTimeFormatter.ofPattern("yyyyMMdd");

    private TemuGoodsStatusListRequestFactory() {
    }

    public enum GoodsStatusQuery {

        INACTIVE(SEARCH_ACTIVE_INACTIVE, "비활성화상품"),
        INCOMPLETE(SEARCH_INCOMPLETE, "미완료상품"),
        DRAFT(SEARCH_DRAFT, "초안상품");

        private final int goodsSearchType;
        private final String label;

        GoodsStatusQuery(int goodsSearchType, String label) {
            this.goodsSearchType = goodsSearchType;
            this.label = label;
        }

        public int getGoodsSearchType() {
            return goodsSearchType;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Returns false for every constant.
         */
        public boolean isDateRequired() {
            return false;
        }
    }

    public static Map<String, Object> build(Map<String, Object> raw, GoodsStatusQuery status) {
        if (status == null) {
            throw new TemuApiException("조회 상태가 없습니다.");
        }
        // Copying into a new map keeps raw untouched, and LinkedHashMap keeps the caller's key
        // order followed by the added keys.
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        if (raw != null) {
            params.putAll(raw);
        }

        applyDateRange(params);

        // goodsSearchType and goodsStatusFilterType both receive the same enum value and replace
        // any values the caller supplied.
        params.put("goodsSearchType", status.getGoodsSearchType());
        params.put("goodsStatusFilterType", status.getGoodsSearchType());
        // containsKey means a caller-supplied sub-status, even one with a null value, suppresses
        // the 3002 default.
        if (status == GoodsStatusQuery.INACTIVE && !params.containsKey("goodsSubStatusFilterType")) {
            // 하위 상태가 지정되지 않으면 기본 하위 코드
            params.put("goodsSubStatusFilterType", 3002);
        }

        TemuGoodsListRequestNormalizer.normalizeGoodsListQuery(params);
        params.put("goodsSearchType", status.getGoodsSearchType());
        return params;
    }

    /**
     * Any explicit crtFrom, crtTo, createdAtStart or goodsCreateTimeFrom skips the conversion
     * entirely. A day range is applied only when both ends are present. When from and to are the
     * same day, crtFrom is that KST midnight and crtTo is one millisecond before the next, a span
     * of 86,399,999 ms.
     */
    static void applyDateRange(Map<String, Object> params) {
        if (params.containsKey("crtFrom") || params.containsKey("crtTo")
                || params.containsKey("createdAtStart") || params.containsKey("goodsCreateTimeFrom")) {
            return;
        }
        // The first non-blank value among the keys, in the order listed, is used.
        String from = firstText(params, "fromDate", "startDate", "beginDate");
        String to = firstText(params, "toDate", "endDate");
        if (from == null || to == null) {
            return;
        }
        LocalDate fromDay = parseDay(from);
        LocalDate toDay = parseDay(to);
        // Equal days are allowed, and only a from after to is rejected.
        if (fromDay.isAfter(toDay)) {
            throw new TemuApiException("fromDate 가 toDate 보다 늦습니다.");
        }
        params.put("crtFrom", fromDay.atStartOfDay(KST).toInstant().toEpochMilli());
        params.put("crtTo", toDay.plusDays(1).atStartOfDay(KST).toInstant().toEpochMilli() - 1L);
        // The day keys are removed only when the conversion succeeds, and are left in place when
        // either end is missing.
        params.remove("fromDate");
        params.remove("toDate");
        params.remove("startDate");
        params.remove("endDate");
        params.remove("beginDate");
    }

    /**
     * Numbers are compared through intValue, so 3002.7 counts as 3002. Other values are parsed
     * from their trimmed string form, and unparsable ones give false.
     */
    static boolean isInactiveSubStatus(Object raw) {
        if (raw instanceof Number) {
            return INACTIVE_SUB_STATUSES.contains(((Number) raw).intValue());
        }
        if (raw == null) {
            return false;
        }
        try {
            return INACTIVE_SUB_STATUSES.contains(Integer.parseInt(String.valueOf(raw).trim()));
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    private static LocalDate parseDay(String raw) {
        String v = raw.trim();
        try {
            // Eight digits are read as yyyyMMdd, and anything else must match yyyy-MM-dd or the
            // method throws TemuApiException.
            if (v.length() == 8 && v.chars().allMatch(Character::isDigit)) {
                return LocalDate.parse(v, COMPACT);
            }
            return LocalDate.parse(v, DAY);
        } catch (DateTimeParseException e) {
            throw new TemuApiException("날짜 형식이 올바르지 않습니다. yyyy-MM-dd 또는 yyyyMMdd: " + raw);
        }
    }

    /**
     * Returns the trimmed string form of the first non-blank value, or null when every key is
     * absent or blank.
     */
    private static String firstText(Map<String, Object> params, String... keys) {
        for (String key : keys) {
            Object value = params.get(key);
            if (value != null && !String.valueOf(value).trim().isEmpty()) {
                return String.valueOf(value).trim();
            }
        }
        return null;
    }
}
