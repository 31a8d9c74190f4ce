/*
 * Describes stock editing as query, pre-validation, then update, with the two edit modes keyed by
 * the StockEditMode enum names. The FULL description embeds the minimum and maximum stock targets
 * from TemuStockEditRequestValidator, so the text follows those constants.
 */
package qualevex.mllink.client.temu;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 재고 수정 흐름 — FULL(skuStockTargetList) / INCREMENTAL(skuStockChangeList).
 */
public final class TemuInventoryManagementGuide {

    private TemuInventoryManagementGuide() {
    }

    public static Map<String, Object> spec() {
        // LinkedHashMap keeps FULL before INCREMENTAL in the output.
        Map<String, Object> modes = new LinkedHashMap<>();
        modes.put(TemuStockEditRequestValidator.StockEditMode.FULL.name(),
                "skuStockTargetList[{skuId, stockTarget}] — 절대 재고, " + TemuStockEditRequestValidator.MIN_STOCK_TARGET
                        + " ~ " + TemuStockEditRequestValidator.MAX_STOCK_TARGET);
        modes.put(TemuStockEditRequestValidator.StockEditMode.INCREMENTAL.name(),
                "skuStockChangeList[{skuId, stockDiff}] — 정수 증감");
        // The pre-validation step has no Temu type, so its entry has no temuType key.
        return new TemuGuideSteps()
                .add("SKU 재고 조회", "POST /temu/api/v1/inventory/getSkuStock", "temu.local.goods.sku.stock.query")
                .add("재고 사전 검증", "POST /temu/api/v1/inventory/validateStockEdit", null)
                .add("재고 수정", "POST /temu/api/v1/inventory/updateGoodsStock", "bg.local.goods.stock.edit")
                .guide("Inventory management", "modes", modes,
                        "rules", "goodsId 필수, 두 목록 중 하나만, 같은 skuId 중복 금지");
    }
}
