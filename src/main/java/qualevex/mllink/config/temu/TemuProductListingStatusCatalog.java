/*
 * Lists one row per GoodsStatusQuery constant, in declaration order. Each row gives the constant's
 * name, goodsSearchType, label and local list endpoint. The gateway type and the accepted
 * date-range formats are added alongside.
 */
package qualevex.mllink.config.temu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.client.temu.TemuGoodsStatusListRequestFactory.GoodsStatusQuery;

/**
 * 비활성화 / 미완료 / 초안 상품 조회 상태 (goodsSearchType).
 */
public final class TemuProductListingStatusCatalog {

    private TemuProductListingStatusCatalog() {
    }

    public static Map<String, Object> spec() {
        List<Map<String, Object>> statuses = new ArrayList<>();
        for (GoodsStatusQuery status : GoodsStatusQuery.values()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("status", status.name());
            row.put("goodsSearchType", status.getGoodsSearchType());
            row.put("label", status.getLabel());
            // The path capitalizes only the first letter of the constant name and lowercases the
            // rest. A constant named DRAFT would give getDraftGoodsList, and underscores would
            // stay in place.
            row.put("endpoint", "POST /temu/api/v1/product/get" + status.name().charAt(0)
                    + status.name().substring(1).toLowerCase() + "GoodsList");
            statuses.add(row);
        }
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("temuType", "bg.local.goods.list.query");
        spec.put("statuses", statuses);
        spec.put("dateRange", "fromDate/toDate (yyyy-MM-dd 또는 yyyyMMdd, KST) → crtFrom/crtTo (ms)");
        return spec;
    }
}
