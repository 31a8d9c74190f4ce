/*
 * Exposes Temu shipping and fulfillment operations under /temu/api/v1/fulfillment. Most POST
 * handlers follow one path: TemuApiService.parseParams turns the raw JSON body into a parameter
 * map, which is handed with the userId query parameter to the matching TemuFulfillmentService
 * method, and the JsonNode result is returned unchanged. Two GET endpoints return static Brazil
 * site specs. validateBrazilFulfillment checks parameters for an operation and takes no userId.
 * The controller keeps no state between requests.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.client.temu.TemuBrazilSiteGuide;
import qualevex.mllink.config.temu.TemuBrazilSiteCatalog;
import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuFulfillmentService;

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
@RequestMapping("/temu/api/v1/fulfillment")
@RequiredArgsConstructor
@Validated
@Slf4j
public class TemuFulfillmentController {

    /**
     * Performs the fulfillment calls; each operation here maps to one of its methods.
     */
    private final TemuFulfillmentService temuFulfillmentService;
    /**
     * Used only for parseParams, so every body is parsed the same way before it reaches the
     * fulfillment service.
     */
    private final TemuApiService temuApiService;

    /**
     * Spring joins mappings that lack a leading slash to the class path, giving e.g.
     * /temu/api/v1/fulfillment/brazilSiteGuide; this returns the same spec that the OAuth config
     * endpoint embeds as brazilSiteGuide.
     */
    @GetMapping("brazilSiteGuide")
    public Map<String, Object> brazilSiteGuide() {
        return TemuBrazilSiteGuide.spec();
    }

    @GetMapping("brazilSiteCatalog")
    public Map<String, Object> brazilSiteCatalog() {
        return TemuBrazilSiteCatalog.spec();
    }

    /**
     * operation is required and siteCode defaults to BR; no userId is taken, and the parsed map,
     * operation and site code go straight to the service's Brazil validation.
     */
    @PostMapping("validateBrazilFulfillment")
    public Map<String, Object> validateBrazilFulfillment(
            @RequestBody String json,
            @RequestParam("operation") String operation,
            @RequestParam(value = "siteCode", defaultValue = "BR") String siteCode) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.validateBrazilFulfillment(params, operation, siteCode);
    }

    /**
     * The endpoint name differs from the service call, since setOrderDelivery runs
     * confirmShipment; only userId is logged, not the body.
     */
    @PostMapping("setOrderDelivery")
    public JsonNode setOrderDelivery(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu setOrderDelivery userId={}", userId);
        return temuFulfillmentService.confirmShipment(userId, params);
    }

    /**
     * The body is optional; when it is omitted Spring passes null as json, and whatever
     * parseParams returns for that is sent on.
     */
    @PostMapping("getLogisticsCompanies")
    public JsonNode getLogisticsCompanies(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.getLogisticsCompanies(userId, params);
    }

    /**
     * Logs the userId before the call, as createShipment and updateShipment do.
     */
    @PostMapping("getShippingServices")
    public JsonNode getShippingServices(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getShippingServices userId={}", userId);
        return temuFulfillmentService.getShippingServices(userId, params);
    }

    @PostMapping("getWarehouseList")
    public JsonNode getWarehouseList(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.getWarehouseList(userId, params);
    }

    /**
     * createShipment and updateShipment go to separate service methods; beyond parsing, the
     * controller adds only the log line.
     */
    @PostMapping("createShipment")
    public JsonNode createShipment(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu createShipment userId={}", userId);
        return temuFulfillmentService.createShipment(userId, params);
    }

    @PostMapping("updateShipment")
    public JsonNode updateShipment(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu updateShipment userId={}", userId);
        return temuFulfillmentService.updateShipment(userId, params);
    }

    @PostMapping("getShipmentResult")
    public JsonNode getShipmentResult(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.getShipmentResult(userId, params);
    }

    @PostMapping("getShippingLabel")
    public JsonNode getShippingLabel(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.getShippingLabel(userId, params);
    }

    @PostMapping("getShipmentInfo")
    public JsonNode getShipmentInfo(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.getShipmentInfo(userId, params);
    }

    /**
     * getShipmentInfo and getShipmentInfoLegacy take the same inputs but call different service
     * methods, so the caller chooses the variant by path.
     */
    @PostMapping("getShipmentInfoLegacy")
    public JsonNode getShipmentInfoLegacy(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.getShipmentInfoLegacy(userId, params);
    }

    /**
     * The body is optional here as well, as for getLogisticsCompanies and getWarehouseList.
     */
    @PostMapping("getShipLaterPackages")
    public JsonNode getShipLaterPackages(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuFulfillmentService.getShipLaterPackages(userId, params);
    }

    /**
     * Logged like the other shipment-changing calls; the body is required.
     */
    @PostMapping("confirmShipLaterPackagesShipped")
    public JsonNode confirmShipLaterPackagesShipped(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu confirmShipLaterPackagesShipped userId={}", userId);
        return temuFulfillmentService.confirmShipLaterPackagesShipped(userId, params);
    }
}
