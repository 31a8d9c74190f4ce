/*
 * Describes the goods and SKU listing queries as five ordered steps, with paging and
 * time-conversion notes and the status catalog endpoint.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

/**
 * 상품·SKU 목록 조회 흐름.
 */
public final class TemuProductListingGuide {

    private TemuProductListingGuide() {
    }

    public static Map<String, Object> spec() {
        // The inactive, incomplete and draft lists share one step and the same Temu type as the
        // plain goods list.
        return new TemuGuideSteps()
                .add("상품 목록", "POST /temu/api/v1/product/getGoodsList", "bg.local.goods.list.query")
                .add("상품 목록 retrieve", "POST /temu/api/v1/product/retrieveGoodsList", "temu.local.goods.list.retrieve")
                .add("SKU 목록", "POST /temu/api/v1/product/getSkuList", "bg.local.goods.sku.list.query")
                .add("SKU 목록 retrieve", "POST /temu/api/v1/product/retrieveSkuList", "temu.local.sku.list.retrieve")
                .add("비활성화 / 미완료 / 초안 상품", "POST /temu/api/v1/product/getInactiveGoodsList | getIncompleteGoodsList | getDraftGoodsList",
                        "bg.local.goods.list.query")
                .guide("Product listing",
                        "paging", "pageNo(pageNumber) 기본 1, pageSize 기본 20 (retrieve 25), 최대 100",
                        "time", "초 단위 시각은 ms 로 변환, fromDate/toDate(yyyy-MM-dd) 는 crtFrom/crtTo 로 변환",
                        "statusCatalog", "GET /temu/api/v1/product/listingStatusCatalog");
    }
}
