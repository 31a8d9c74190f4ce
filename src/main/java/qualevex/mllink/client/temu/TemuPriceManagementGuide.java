/*
 * Describes price management: reading SKU prices, validating and changing them, and handling price
 * orders by query, accept, reject or negotiate, plus recommended prices and appeals. The guide
 * adds the updateGoodsPrice rules that TemuChangeSkuPriceRequestValidator checks, the paging
 * defaults, and the status list taken from TemuPriceOrderStatusCatalog.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

import qualevex.mllink.config.temu.TemuPriceOrderStatusCatalog;

/**
 * 가격 관리 흐름 — 판매가 수정과 가격 조정 요청(price order) 처리.
 */
public final class TemuPriceManagementGuide {

    private TemuPriceManagementGuide() {
    }

    public static Map<String, Object> spec() {
        // The validation step has no Temu type, so it has no temuType key. priceOrderStatus is
        // whatever the catalog spec stores under statuses, and it is null if that key is absent.
        return new TemuGuideSteps()
                .add("SKU 가격 조회", "POST /temu/api/v1/price/getGoodsPriceList", "bg.local.goods.sku.list.price.query")
                .add("판매가 사전 검증", "POST /temu/api/v1/price/validateChangeSkuPrice", null)
                .add("판매가 수정", "POST /temu/api/v1/price/updateGoodsPrice", "bg.local.goods.priceorder.change.sku.price")
                .add("가격 조정 요청 조회", "POST /temu/api/v1/price/getGoodsPriceOrder", "bg.local.goods.priceorder.query")
                .add("가격 조정 수락", "POST /temu/api/v1/price/acceptGoodsPriceOrder", "bg.local.goods.priceorder.accept")
                .add("가격 조정 거절", "POST /temu/api/v1/price/rejectGoodsPriceOrder", "temu.local.goods.priceorder.reject")
                .add("가격 조정 협상", "POST /temu/api/v1/price/negotiateGoodsPriceOrder", "bg.local.goods.priceorder.negotiate")
                .add("추천가 조회 (recommendedPriceType 기본 20)", "POST /temu/api/v1/price/getRecommendedPrice",
                        "temu.local.goods.recommendedprice.query")
                .add("이의 신청 조회", "POST /temu/api/v1/price/getAppealOrder", "temu.local.goods.appealorder.query")
                .add("이의 신청", "POST /temu/api/v1/price/createAppealOrder", "temu.local.goods.appealorder.create")
                .guide("Price management",
                        "updateGoodsPrice", "goodsId + skuPriceList[{skuId, basePrice{amount>0, currency}}], skuId 중복 금지",
                        "paging", "page 기본 1, size 기본 20 (pageNo/pageSize 도 허용)",
                        "priceOrderStatus", TemuPriceOrderStatusCatalog.spec().get("statuses"));
    }
}
