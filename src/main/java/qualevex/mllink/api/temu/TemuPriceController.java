/*
 * Exposes price endpoints under /temu/api/v1/price, mapping JSON bodies through
 * TemuApiService.parseParams into TemuPriceService calls. Two GET endpoints serve static guide and
 * status-catalog maps. validateChangeSkuPrice works on the body alone, with no userId, and returns
 * a map; all other POST endpoints are scoped by a userId query parameter and return the service's
 * JsonNode. Reads accept a missing body, while update, appeal creation and the accept, reject and
 * negotiate actions require one.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.client.temu.TemuPriceManagementGuide;
import qualevex.mllink.config.temu.TemuPriceOrderStatusCatalog;
import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuPriceService;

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
@RequestMapping("/temu/api/v1/price")
@RequiredArgsConstructor
@Validated
public class TemuPriceController {

    private final TemuPriceService temuPriceService;
    private final TemuApiService temuApiService;

    @GetMapping("priceGuide")
    public Map<String, Object> priceGuide() {
        return TemuPriceManagementGuide.spec();
    }

    @GetMapping("priceOrderStatusCatalog")
    public Map<String, Object> priceOrderStatusCatalog() {
        // The status catalog is static config, served without a service call or user context.
        return TemuPriceOrderStatusCatalog.spec();
    }

    @PostMapping("validateChangeSkuPrice")
    public Map<String, Object> validateChangeSkuPrice(@RequestBody String json) throws IOException {
        // No userId is read, so this check runs without any per-user context; the body is required
        // and a missing one is rejected by Spring before this line.
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuPriceService.validateChangeSkuPrice(params);
    }

    @PostMapping("getGoodsPriceList")
    public JsonNode getGoodsPriceList(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        // An absent body arrives as null and is forwarded through parseParams like on the other
        // read endpoints.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getGoodsPriceList userId={}", userId);
        return temuPriceService.getGoodsPriceList(userId, params);
    }

    @PostMapping("updateGoodsPrice")
    public JsonNode updateGoodsPrice(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        // The parsed map is passed on as is; validateChangeSkuPrice is a separate call that this
        // endpoint does not invoke first.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu updateGoodsPrice userId={}", userId);
        return temuPriceService.updateGoodsPrice(userId, params);
    }

    @PostMapping("getGoodsPriceOrder")
    public JsonNode getGoodsPriceOrder(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        // Unlike the other price reads, this one writes no log line.
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuPriceService.getGoodsPriceOrder(userId, params);
    }

    @PostMapping("getRecommendedPrice")
    public JsonNode getRecommendedPrice(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getRecommendedPrice userId={}", userId);
        return temuPriceService.getRecommendedPrice(userId, params);
    }

    @PostMapping("getAppealOrder")
    public JsonNode getAppealOrder(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuPriceService.getAppealOrder(userId, params);
    }

    @PostMapping("createAppealOrder")
    public JsonNode createAppealOrder(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        // getAppealOrder reads appeals with an optional body, while creation needs one.
        log.info("Temu createAppealOrder userId={}", userId);
        return temuPriceService.createAppealOrder(userId, params);
    }

    @PostMapping("acceptGoodsPriceOrder")
    public JsonNode acceptGoodsPriceOrder(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        // Accept, reject and negotiate share one shape: required body, userId logged, parsed map
        // forwarded to the matching service call.
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu acceptGoodsPriceOrder userId={}", userId);
        return temuPriceService.acceptGoodsPriceOrder(userId, params);
    }

    @PostMapping("rejectGoodsPriceOrder")
    public JsonNode rejectGoodsPriceOrder(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu rejectGoodsPriceOrder userId={}", userId);
        return temuPriceService.rejectGoodsPriceOrder(userId, params);
    }

    @PostMapping("negotiateGoodsPriceOrder")
    public JsonNode negotiateGoodsPriceOrder(
            @RequestParam("userId") String userId,
            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu negotiateGoodsPriceOrder userId={}", userId);
        // Negotiate is forwarded like accept and reject; no ordering between the three actions is
        // checked in this controller.
        return temuPriceService.negotiateGoodsPriceOrder(userId, params);
    }
}
