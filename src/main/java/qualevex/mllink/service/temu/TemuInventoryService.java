/*
 * Edits and queries local-goods stock through TemuApiService. Stock edits are checked by
 * TemuStockEditRequestValidator before sending, and validateStockEdit runs that check alone
 * without calling the API.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.client.temu.TemuStockEditRequestValidator;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TemuInventoryService {

    private static final String STOCK_EDIT = "bg.local.goods.stock.edit";
    private static final String SKU_STOCK_QUERY = "temu.local.goods.sku.stock.query";

    private final TemuApiService temuApiService;

    public JsonNode updateGoodsStock(String userId, Map<String, Object> params) throws IOException {
        // Validation runs before invoke, so a rejected request never takes a token or a
        // concurrency permit.
        TemuStockEditRequestValidator.validate(params);
        return temuApiService.invoke(userId, STOCK_EDIT, params);
    }

    public Map<String, Object> validateStockEdit(Map<String, Object> params) {
        // The mode is detected before validation so that it can be reported; if validate throws,
        // no result map is returned.
        TemuStockEditRequestValidator.StockEditMode mode = TemuStockEditRequestValidator.detectMode(params);
        TemuStockEditRequestValidator.validate(params);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("valid", true);
        result.put("mode", mode.name());
        result.put("message", "updateGoodsStock 사전 검증 통과");
        return result;
    }

    public JsonNode getSkuStock(String userId, Map<String, Object> params) throws IOException {
        // The SKU stock query is sent without any local validation.
        return temuApiService.invoke(userId, SKU_STOCK_QUERY, params);
    }
}
