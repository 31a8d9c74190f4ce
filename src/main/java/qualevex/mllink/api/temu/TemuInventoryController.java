/*
 * Exposes Temu stock operations under /temu/api/v1/inventory. Each raw JSON body is parsed into a
 * map with TemuApiService.parseParams and passed to TemuInventoryService, together with the userId
 * query parameter for the calls that act on a seller's stock.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.client.temu.TemuInventoryManagementGuide;
import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuInventoryService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/temu/api/v1/inventory")
@RequiredArgsConstructor
@Validated
@Slf4j
public class TemuInventoryController {

    private final TemuInventoryService temuInventoryService;
    private final TemuApiService temuApiService;

    @GetMapping("inventoryGuide")
    public Map<String, Object> inventoryGuide() {
        return TemuInventoryManagementGuide.spec();
    }

    /**
     * Takes no userId; the parsed body alone goes to the service's stock-edit validation, and its
     * Map result is returned.
     */
    @PostMapping("validateStockEdit")
    public Map<String, Object> validateStockEdit(@RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuInventoryService.validateStockEdit(params);
    }

    /**
     * Logs the userId, not the body, before the stock update is sent.
     */
    @PostMapping("updateGoodsStock")
    public JsonNode updateGoodsStock(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu updateGoodsStock userId={}", userId);
        return temuInventoryService.updateGoodsStock(userId, params);
    }

    /**
     * The body may be omitted, in which case Spring supplies null for json before parsing.
     */
    @PostMapping("getSkuStock")
    public JsonNode getSkuStock(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuInventoryService.getSkuStock(userId, params);
    }
}
