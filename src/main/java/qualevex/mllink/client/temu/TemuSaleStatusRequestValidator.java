/*
 * Checks a sale-status request before it is sent: goodsId must be present and non-blank, and
 * onsale must resolve to 1 or 0. resolveOnsale also serves callers that need the normalized flag,
 * and describeAction turns that flag into a label.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

import qualevex.mllink.exception.TemuApiException;

/**
 * setSaleStatus 요청 사전 검증 — goodsId, onsale(1=판매, 0=판매중지).
 */
public final class TemuSaleStatusRequestValidator {

    private TemuSaleStatusRequestValidator() {
    }

    public static void validate(Map<String, Object> params) {
        if (params == null || params.get("goodsId") == null
                || String.valueOf(params.get("goodsId")).trim().isEmpty()) {
            throw new TemuApiException("goodsId가 필요합니다.");
        }
        if (params.get("onsale") == null) {
            throw new TemuApiException("onsale 이 필요합니다. (1=판매, 0=판매중지)");
        }
        // Called here only to reject bad values; the resolved number is discarded.
        resolveOnsale(params.get("onsale"));
    }

    /** 숫자, 숫자 문자열, boolean 을 1/0 으로 변환한다. */
    public static int resolveOnsale(Object value) {
        Integer onsale = null;
        if (value instanceof Boolean) {
            onsale = (Boolean) value ? 1 : 0;
        } else if (value instanceof Number) {
            onsale = ((Number) value).intValue();
        } else if (value != null && String.valueOf(value).trim().matches("^\\d+$")) {
            onsale = Integer.valueOf(String.valueOf(value).trim());
        }
        if (onsale == null || (onsale != 0 && onsale != 1)) {
            throw new TemuApiException("onsale 은 1(판매) 또는 0(판매중지)이어야 합니다. 현재: " + value);
        }
        return onsale;
    }

    public static String describeAction(int onsale) {
        // Any value other than 1 gives OFF_SALE.
        return onsale == 1 ? "ON_SALE" : "OFF_SALE";
    }
}
