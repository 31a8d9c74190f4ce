/*
 * Lists the product-update flow as ordered steps, each pairing a label with a local endpoint and,
 * where one exists, a gateway type name. It ends with notes on which SKU fields an update may
 * carry. TemuGuideSteps builds the whole result afresh on each call.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

/**
 * 상품 수정 흐름 — 전체 수정 / 부분 수정 / 판매 상태 / 삭제.
 */
public final class TemuProductUpdateGuide {

    private TemuProductUpdateGuide() {
    }

    public static Map<String, Object> spec() {
        // Steps are added in the order a caller would use them: read the detail, pre-validate,
        // then update, set the sale status or delete. The two pre-validation steps pass null where
        // the others pass a dotted type name.
        return new TemuGuideSteps()
                .add("상품 상세 조회", "POST /temu/api/v1/product/getGoodsDetail", "bg.local.goods.detail.query")
                .add("사전 검증 (mode=partial|full)", "POST /temu/api/v1/product/validateUpdateGoods", null)
                .add("전체 수정", "POST /temu/api/v1/product/updateGoods", "bg.local.goods.update")
                .add("부분 수정", "POST /temu/api/v1/product/partialUpdateGoods", "bg.local.goods.partial.update")
                .add("판매 상태 사전 검증", "POST /temu/api/v1/product/validateSaleStatus", null)
                .add("판매 상태 설정 (onsale 1/0)", "POST /temu/api/v1/product/setSaleStatus", "bg.local.goods.sale.status.set")
                .add("상품 삭제", "POST /temu/api/v1/product/deleteGoods", "temu.local.goods.delete")
                .guide("Product update",
                        "existingSku", "skuId 가 있는 SKU는 basePrice·quantity·specIdList 변경 불가 (가격은 updateGoodsPrice, 재고는 updateGoodsStock)",
                        "newSku", "skuId 없는 SKU는 basePrice{amount,currency}·quantity·specIdList 필수");
    }
}
