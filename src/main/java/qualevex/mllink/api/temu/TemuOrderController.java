/*
 * Exposes order and after-sales endpoints under /temu/api/v1/order. Four GET endpoints return
 * static guide and catalog maps without any user context. Every POST takes a userId query
 * parameter and a JSON body, turns the body into a map with TemuApiService.parseParams, and hands
 * both to TemuOrderService, except getOrderEnrichment, which goes to TemuOrderEnrichmentService
 * and returns a plain map instead of a JsonNode. The list, detail, shipping, amount, enrichment
 * and after-sales list endpoints accept a missing body, while the five cancel-out-of-stock,
 * cancel-appeal and agree-cancel endpoints require one. Service replies are returned unchanged.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import qualevex.mllink.client.temu.TemuOrderManagementGuide;
import qualevex.mllink.client.temu.TemuSiteRegionModelGuide;
import qualevex.mllink.config.temu.TemuOrderRegionCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionModelCatalog;
import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuOrderEnrichmentService;
import qualevex.mllink.service.temu.TemuOrderService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@Slf4j
@RestController
@RequestMapping("/temu/api/v1/order")
@RequiredArgsConstructor
@Validated
public class TemuOrderController {

    /**
     * Three collaborators are injected through the Lombok-generated constructor; enrichment is a
     * separate service from the plain order calls.
     */
    private final TemuOrderService temuOrderService;
    private final TemuOrderEnrichmentService temuOrderEnrichmentService;
    private final TemuApiService temuApiService;

    @GetMapping("orderGuide")
    public Map<String, Object> orderGuide() {
        // Static reference data, identical for every caller; no userId is read and no service is
        // called.
        return TemuOrderManagementGuide.spec();
    }

    @GetMapping("regionCatalog")
    public Map<String, Object> regionCatalog() {
        // The region and site catalogs come from config classes rather than client guides, but are
        // served the same way, as static maps.
        return TemuOrderRegionCatalog.spec();
    }

    @GetMapping("siteRegionModel")
    public Map<String, Object> siteRegionModel() {
        return TemuSiteRegionModelCatalog.spec();
    }

    @GetMapping("siteRegionGuide")
    public Map<String, Object> siteRegionGuide() {
        return TemuSiteRegionModelGuide.spec();
    }

    @PostMapping("getOrderList")
    public JsonNode getOrderList(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        // With no body Spring passes null, and whatever parseParams makes of it is forwarded to
        // the service as is.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getOrderList userId={}", userId);
        return temuOrderService.getOrderList(userId, params);
    }

    @PostMapping("getOrderDetail")
    public JsonNode getOrderDetail(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuOrderService.getOrderDetail(userId, params);
    }

    @PostMapping("getOrderShippingInfo")
    public JsonNode getOrderShippingInfo(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuOrderService.getOrderShippingInfo(userId, params);
    }

    @PostMapping("getDecryptShippingInfo")
    public JsonNode getDecryptShippingInfo(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        // Only userId is written to the log here; neither the params nor the decrypted reply is.
        log.info("Temu getDecryptShippingInfo userId={}", userId);
        return temuOrderService.getDecryptShippingInfo(userId, params);
    }

    @PostMapping("getOrderAmount")
    public JsonNode getOrderAmount(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuOrderService.getOrderAmount(userId, params);
    }

    @PostMapping("getOrderEnrichment")
    public Map<String, Object> getOrderEnrichment(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        // items is read only for the log line below; the full params map, items included, still
        // goes to enrich.
        Object items = params.get("items");
        // Logs the number of entries when items was parsed into a List; a missing key, an object
        // or any other type logs 0, so {"items":[{},{}]} logs 2.
        log.info("Temu getOrderEnrichment userId={} items={}", userId,
                items instanceof List<?> ? ((List<?>) items).size() : 0);
        // Returns a Map rather than JsonNode, so Spring serializes whatever structure enrich
        // builds.
        return temuOrderEnrichmentService.enrich(userId, params);
    }

    @PostMapping("getAfterSalesList")
    public JsonNode getAfterSalesList(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getAfterSalesList userId={}", userId);
        return temuOrderService.getAfterSalesList(userId, params);
    }

    @PostMapping("getAfterSalesDetailList")
    public JsonNode getAfterSalesDetailList(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getAfterSalesDetailList userId={}", userId);
        return temuOrderService.getAfterSalesDetailList(userId, params);
    }

    @PostMapping("getCancelAfterSalesList")
    public JsonNode getCancelAfterSalesList(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getCancelAfterSalesList userId={}", userId);
        return temuOrderService.getCancelAfterSalesList(userId, params);
    }

    @PostMapping("agreeCancelAfterSales")
    public JsonNode agreeCancelAfterSales(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        // The body is required here: a request without one is rejected by Spring before
        // parseParams is reached.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu agreeCancelAfterSales userId={}", userId);
        return temuOrderService.agreeCancelAfterSales(userId, params);
    }

    @PostMapping("applyCancelOutOfStock")
    public JsonNode applyCancelOutOfStock(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        // Same required-body rule as agreeCancelAfterSales; applying and querying the result are
        // separate calls, with nothing kept between them in this controller.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu applyCancelOutOfStock userId={}", userId);
        return temuOrderService.applyCancelOutOfStock(userId, params);
    }

    @PostMapping("getCancelOutOfStockResult")
    public JsonNode getCancelOutOfStockResult(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getCancelOutOfStockResult userId={}", userId);
        return temuOrderService.getCancelOutOfStockResult(userId, params);
    }

    @PostMapping("applyCancelAppeal")
    public JsonNode applyCancelAppeal(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        // Appeal submission and its result lookup mirror the out-of-stock pair: both need a body
        // and both log the userId.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu applyCancelAppeal userId={}", userId);
        return temuOrderService.applyCancelAppeal(userId, params);
    }

    @PostMapping("getCancelAppealResult")
    public JsonNode getCancelAppealResult(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getCancelAppealResult userId={}", userId);
        return temuOrderService.getCancelAppealResult(userId, params);
    }
}
