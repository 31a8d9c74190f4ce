/*
 * Exposes Temu product operations as HTTP endpoints under /temu/api/v1/product, and no handler
 * does business work itself. Most POST handlers follow one path. The raw request body string goes
 * to TemuApiService.parseParams, and the resulting map is handed, usually with the caller's
 * userId, to the matching TemuProductService method. Whatever JsonNode or map that method returns
 * becomes the response. The GET guide handlers skip both services and return specs from guide and
 * catalog classes, and only siteRulesGuide reads TemuProperties. Nothing is kept between requests:
 * the three collaborators are final fields set once at construction.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.client.temu.TemuProductAttributesGuide;
import qualevex.mllink.client.temu.TemuProductListingGuide;
import qualevex.mllink.client.temu.TemuProductPublishGuide;
import qualevex.mllink.client.temu.TemuProductPublishIssuesGuide;
import qualevex.mllink.client.temu.TemuProductUpdateGuide;
import qualevex.mllink.client.temu.normalization.TemuProductNormalizationValidator;
import qualevex.mllink.config.temu.TemuProductListingStatusCatalog;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.config.temu.TemuSecondHandCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;
import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuProductService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Lombok's RequiredArgsConstructor generates the constructor over the three final fields, and
 * Spring uses it for injection; Slf4j supplies the log field the handlers write to. The base path
 * is shared with TemuProductStatusQueryController, so a new mapping here must not repeat one of
 * its path and method pairs, or Spring reports an ambiguous mapping at startup.
 */
@Slf4j
@RestController
@RequestMapping("/temu/api/v1/product")
@RequiredArgsConstructor
@Validated
public class TemuProductController {

    /**
     * Receives every parsed parameter map, never the raw body, and produces the response for all
     * POST handlers.
     */
    private final TemuProductService temuProductService;
    /**
     * Used in this class only for parseParams, which is the single place a body string becomes the
     * parameter map.
     */
    private final TemuApiService temuApiService;
    /**
     * Read only by siteRulesGuide, as the fallback region and site code when the request names no
     * site.
     */
    private final TemuProperties temuProperties;

    /**
     * The body is optional here, so a request without one reaches the handler with json set to
     * null, and that null goes straight to parseParams. userId has no required=false, so Spring
     * rejects a request lacking it with a 400 before this method runs.
     */
    @PostMapping("getCategoryList")
    public JsonNode getCategoryList(@RequestParam("userId") String userId,
                                    @RequestBody(required = false) String json) throws IOException {
        // Parsing comes before the log line. If parseParams throws IOException, nothing is logged,
        // the service is never called, and the exception leaves the handler through its throws
        // clause to Spring's error handling.
        Map<String, Object> params = temuApiService.parseParams(json);
        // Only userId is logged here, as in the other handlers; the parameter map never goes to
        // the log.
        log.info("Temu getCategoryList userId={}", userId);
        return temuProductService.getCategoryList(userId, params);
    }

    /**
     * Same optional-body flow as getCategoryList; only the service method differs.
     */
    @PostMapping("getCategoryTemplate")
    public JsonNode getCategoryTemplate(@RequestParam("userId") String userId,
                                        @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getCategoryTemplate userId={}", userId);
        return temuProductService.getCategoryTemplate(userId, params);
    }

    /**
     * Returns whatever map spec() builds, and Spring serializes it to JSON. No userId, body or
     * configuration is involved, so the handler adds nothing that varies by caller. The other
     * static guide endpoints below follow the same shape.
     */
    @GetMapping("publishGuide")
    public Map<String, Object> publishGuide() {
        return TemuProductPublishGuide.spec();
    }

    @GetMapping("publishIssuesGuide")
    public Map<String, Object> publishIssuesGuide() {
        return TemuProductPublishIssuesGuide.spec();
    }

    @GetMapping("attributesGuide")
    public Map<String, Object> attributesGuide() {
        return TemuProductAttributesGuide.spec();
    }

    /**
     * The only guide that takes input. An explicit site wins over configuration, and configuration
     * fills in only when none is given.
     */
    @GetMapping("siteRulesGuide")
    public Map<String, Object> siteRulesGuide(@RequestParam(value = "siteCode", required = false) String siteCode) {
        // A siteCode counts only if it has non-whitespace text. For siteCode=" ", trim() yields an
        // empty string, so the request falls through to the configured values. The string passed
        // on is the original, not the trimmed one.
        if (siteCode != null && !siteCode.trim().isEmpty()) {
            // With an explicit site code, region is sent as null, so the configured region is
            // never paired with a site the caller chose.
            return TemuSiteRegionCatalog.guideSpec(null, siteCode);
        }
        // With no usable siteCode, both region and site code come from TemuProperties, so the
        // guide describes the configured site.
        return TemuSiteRegionCatalog.guideSpec(temuProperties.getRegion(), temuProperties.getSiteCode());
    }

    /**
     * Unlike siteRulesGuide, this catalog guide takes no site selector and returns the same spec
     * for every request.
     */
    @GetMapping("secondHandGuide")
    public Map<String, Object> secondHandGuide() {
        return TemuSecondHandCatalog.guideSpec();
    }

    @GetMapping("updateGuide")
    public Map<String, Object> updateGuide() {
        return TemuProductUpdateGuide.spec();
    }

    @GetMapping("listingGuide")
    public Map<String, Object> listingGuide() {
        return TemuProductListingGuide.spec();
    }

    @GetMapping("listingStatusCatalog")
    public Map<String, Object> listingStatusCatalog() {
        return TemuProductListingStatusCatalog.spec();
    }

    /**
     * The body is required here because required=false is absent. Spring refuses a request with no
     * body with a 400 before parseParams runs, whereas the optional-body lookups such as
     * getCategoryList let a null through.
     */
    @PostMapping("getSizeElements")
    public JsonNode getSizeElements(@RequestParam("userId") String userId,
                                    @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getSizeElements userId={}", userId);
        return temuProductService.getSizeElements(userId, params);
    }

    @PostMapping("getBrandTrademark")
    public JsonNode getBrandTrademark(@RequestParam("userId") String userId,
                                      @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getBrandTrademark userId={}", userId);
        return temuProductService.getBrandTrademark(userId, params);
    }

    @PostMapping("getFreightTemplateList")
    public JsonNode getFreightTemplateList(@RequestParam("userId") String userId,
                                           @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getFreightTemplateList userId={}", userId);
        return temuProductService.getFreightTemplateList(userId, params);
    }

    /**
     * Required body, parsed and forwarded without change. The handler adds no fields to params, so
     * every value the service needs must come from the caller's JSON.
     */
    @PostMapping("createSpecId")
    public JsonNode createSpecId(@RequestParam("userId") String userId,
                                 @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu createSpecId userId={}", userId);
        return temuProductService.createSpecId(userId, params);
    }

    @PostMapping("recommendCategories")
    public JsonNode recommendCategories(@RequestParam("userId") String userId,
                                        @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu recommendCategories userId={}", userId);
        return temuProductService.recommendCategories(userId, params);
    }

    @PostMapping("recommendProperties")
    public JsonNode recommendProperties(@RequestParam("userId") String userId,
                                        @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu recommendProperties userId={}", userId);
        return temuProductService.recommendProperties(userId, params);
    }

    @PostMapping("checkPropertyCompliance")
    public JsonNode checkPropertyCompliance(@RequestParam("userId") String userId,
                                            @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu checkPropertyCompliance userId={}", userId);
        return temuProductService.checkPropertyCompliance(userId, params);
    }

    /**
     * Unlike the other check endpoints around it, this one accepts a missing body and passes a
     * null json to parseParams.
     */
    @PostMapping("checkIllegalVocabulary")
    public JsonNode checkIllegalVocabulary(@RequestParam("userId") String userId,
                                           @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu checkIllegalVocabulary userId={}", userId);
        return temuProductService.checkIllegalVocabulary(userId, params);
    }

    @PostMapping("checkOutGoodsSn")
    public JsonNode checkOutGoodsSn(@RequestParam("userId") String userId,
                                    @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu checkOutGoodsSn userId={}", userId);
        return temuProductService.checkOutGoodsSn(userId, params);
    }

    @PostMapping("checkOutSkuSn")
    public JsonNode checkOutSkuSn(@RequestParam("userId") String userId,
                                  @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu checkOutSkuSn userId={}", userId);
        return temuProductService.checkOutSkuSn(userId, params);
    }

    /**
     * setOutGoodsSn and setOutSkuSn mirror the two checkOut handlers above: same required body and
     * same flow, differing only in the service method called.
     */
    @PostMapping("setOutGoodsSn")
    public JsonNode setOutGoodsSn(@RequestParam("userId") String userId,
                                  @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu setOutGoodsSn userId={}", userId);
        return temuProductService.setOutGoodsSn(userId, params);
    }

    @PostMapping("setOutSkuSn")
    public JsonNode setOutSkuSn(@RequestParam("userId") String userId,
                                @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu setOutSkuSn userId={}", userId);
        return temuProductService.setOutSkuSn(userId, params);
    }

    @PostMapping("getTaxCode")
    public JsonNode getTaxCode(@RequestParam("userId") String userId,
                               @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getTaxCode userId={}", userId);
        return temuProductService.getTaxCode(userId, params);
    }

    @PostMapping("getSkuNetContentUnits")
    public JsonNode getSkuNetContentUnits(@RequestParam("userId") String userId,
                                          @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getSkuNetContentUnits userId={}", userId);
        return temuProductService.getSkuNetContentUnits(userId, params);
    }

    @PostMapping("checkCategory")
    public JsonNode checkCategory(@RequestParam("userId") String userId,
                                  @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu checkCategory userId={}", userId);
        return temuProductService.checkCategory(userId, params);
    }

    @PostMapping("getComplianceExtraTemplate")
    public JsonNode getComplianceExtraTemplate(@RequestParam("userId") String userId,
                                              @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getComplianceExtraTemplate userId={}", userId);
        return temuProductService.getComplianceExtraTemplate(userId, params);
    }

    @PostMapping("getComplianceRules")
    public JsonNode getComplianceRules(@RequestParam("userId") String userId,
                                      @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getComplianceRules userId={}", userId);
        return temuProductService.getComplianceRules(userId, params);
    }

    /**
     * Accepts a missing body like retrieveGoodsList below. Apart from the service method, the only
     * difference is that this handler writes no log line.
     */
    @PostMapping("getGoodsList")
    public JsonNode getGoodsList(@RequestParam("userId") String userId,
                                 @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.getGoodsList(userId, params);
    }

    @PostMapping("retrieveGoodsList")
    public JsonNode retrieveGoodsList(@RequestParam("userId") String userId,
                                      @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu retrieveGoodsList userId={}", userId);
        return temuProductService.retrieveGoodsList(userId, params);
    }

    /**
     * addGoods and addGoodsV3 have the same parse-and-forward shape and differ only in which
     * service method receives the map. Their pre-flight checks are the separate validateAddGoods
     * and validateAddGoodsV3 endpoints.
     */
    @PostMapping("addGoods")
    public JsonNode addGoods(@RequestParam("userId") String userId,
                             @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu addGoods userId={}", userId);
        return temuProductService.addGoods(userId, params);
    }

    @PostMapping("addGoodsV3")
    public JsonNode addGoodsV3(@RequestParam("userId") String userId,
                               @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu addGoodsV3 userId={}", userId);
        return temuProductService.addGoodsV3(userId, params);
    }

    @PostMapping("getProductAttributes")
    public JsonNode getProductAttributes(@RequestParam("userId") String userId,
                                         @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getProductAttributes userId={}", userId);
        return temuProductService.getProductAttributes(userId, params);
    }

    @PostMapping("getProductVariations")
    public JsonNode getProductVariations(@RequestParam("userId") String userId,
                                         @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getProductVariations userId={}", userId);
        return temuProductService.getProductVariations(userId, params);
    }

    /**
     * The guide is built by TemuProductNormalizationValidator rather than by a guide class, so it
     * comes from the same class that carries the normalization checks.
     */
    @GetMapping("normalizationGuide")
    public Map<String, Object> normalizationGuide() {
        return TemuProductNormalizationValidator.buildGuide();
    }

    /**
     * stage falls back to "all" when the query parameter is absent. Any other value passes through
     * untouched, because the handler does not check it against a list. For ?userId=7 with no
     * stage, the service receives stage="all", and both values appear in the log line.
     */
    @PostMapping("validateAddGoodsNormalization")
    public Map<String, Object> validateAddGoodsNormalization(@RequestParam("userId") String userId,
                                                             @RequestParam(value = "stage", required = false, defaultValue = "all") String stage,
                                                             @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu validateAddGoodsNormalization userId={} stage={}", userId, stage);
        return temuProductService.validateAddGoodsNormalization(userId, params, stage);
    }

    /**
     * Returns a plain map rather than a JsonNode, so Spring serializes whatever structure the
     * service builds.
     */
    @PostMapping("rewriteGoodsDescHttpImages")
    public Map<String, Object> rewriteGoodsDescHttpImages(@RequestParam("userId") String userId,
                                                          @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu rewriteGoodsDescHttpImages userId={}", userId);
        return temuProductService.rewriteGoodsDescHttpImages(userId, params);
    }

    /**
     * Takes no userId and logs nothing; the service receives only the parsed body and the site
     * code. An absent siteCode reaches the service as null. Unlike siteRulesGuide, a blank value
     * is not screened out here and is passed on as given.
     */
    @PostMapping("validateAddGoods")
    public Map<String, Object> validateAddGoods(@RequestBody String json,
                                                @RequestParam(value = "siteCode", required = false) String siteCode) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.validateAddGoods(params, siteCode);
    }

    /**
     * Takes neither userId nor siteCode, so the service sees only the parsed body.
     */
    @PostMapping("validateAddGoodsV3")
    public Map<String, Object> validateAddGoodsV3(@RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.validateAddGoodsV3(params);
    }

    /**
     * mode defaults to "partial" when omitted and is otherwise passed through unchecked. siteCode
     * is optional and arrives as null when absent, as in validateAddGoods.
     */
    @PostMapping("validateUpdateGoods")
    public Map<String, Object> validateUpdateGoods(@RequestBody String json,
                                                   @RequestParam(value = "siteCode", required = false) String siteCode,
                                                   @RequestParam(value = "mode", defaultValue = "partial") String mode) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.validateUpdateGoods(params, siteCode, mode);
    }

    /**
     * updateGoods and partialUpdateGoods share the same required-body flow; which kind of update
     * applies is decided by the service method each one calls.
     */
    @PostMapping("updateGoods")
    public JsonNode updateGoods(@RequestParam("userId") String userId,
                                @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu updateGoods userId={}", userId);
        return temuProductService.updateGoods(userId, params);
    }

    @PostMapping("partialUpdateGoods")
    public JsonNode partialUpdateGoods(@RequestParam("userId") String userId,
                                       @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu partialUpdateGoods userId={}", userId);
        return temuProductService.partialUpdateGoods(userId, params);
    }

    /**
     * Required body; the map is forwarded unchanged to deleteGoods.
     */
    @PostMapping("deleteGoods")
    public JsonNode deleteGoods(@RequestParam("userId") String userId,
                                @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu deleteGoods userId={}", userId);
        return temuProductService.deleteGoods(userId, params);
    }

    /**
     * Takes only the body, with no userId and no logging, like the other validate endpoints.
     */
    @PostMapping("validateSaleStatus")
    public Map<String, Object> validateSaleStatus(@RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.validateSaleStatus(params);
    }

    @PostMapping("setSaleStatus")
    public JsonNode setSaleStatus(@RequestParam("userId") String userId,
                                  @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu setSaleStatus userId={}", userId);
        return temuProductService.setSaleStatus(userId, params);
    }

    /**
     * Optional body and no log line, the same pairing seen with getGoodsList and
     * retrieveGoodsList.
     */
    @PostMapping("getSkuList")
    public JsonNode getSkuList(@RequestParam("userId") String userId,
                               @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.getSkuList(userId, params);
    }

    @PostMapping("retrieveSkuList")
    public JsonNode retrieveSkuList(@RequestParam("userId") String userId,
                                    @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu retrieveSkuList userId={}", userId);
        return temuProductService.retrieveSkuList(userId, params);
    }

    /**
     * getGoodsDetail, getPublishStatus and getGoodsSpecDetail require a body but write no log
     * line; each forwards the parsed map with userId.
     */
    @PostMapping("getGoodsDetail")
    public JsonNode getGoodsDetail(@RequestParam("userId") String userId,
                                   @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.getGoodsDetail(userId, params);
    }

    @PostMapping("getPublishStatus")
    public JsonNode getPublishStatus(@RequestParam("userId") String userId,
                                     @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.getPublishStatus(userId, params);
    }

    @PostMapping("getGoodsSpecDetail")
    public JsonNode getGoodsSpecDetail(@RequestParam("userId") String userId,
                                       @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuProductService.getGoodsSpecDetail(userId, params);
    }

    /**
     * The body is optional, so a null json reaches parseParams when none is sent.
     */
    @PostMapping("getGallerySignature")
    public JsonNode getGallerySignature(@RequestParam("userId") String userId,
                                        @RequestBody(required = false) String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu getGallerySignature userId={}", userId);
        return temuProductService.getGallerySignature(userId, params);
    }

    /**
     * The image handlers receive their input as the same JSON string as every other call. Any
     * image reference in it is just another entry in the parsed map.
     */
    @PostMapping("processImageMaterial")
    public JsonNode processImageMaterial(@RequestParam("userId") String userId,
                                         @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu processImageMaterial userId={}", userId);
        return temuProductService.processImageMaterial(userId, params);
    }

    @PostMapping("uploadImageAuto")
    public JsonNode uploadImageAuto(@RequestParam("userId") String userId,
                                    @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu uploadImageAuto userId={}", userId);
        return temuProductService.uploadImageAuto(userId, params);
    }

    @PostMapping("uploadImage")
    public JsonNode uploadImage(@RequestParam("userId") String userId,
                                @RequestBody String json) throws IOException {
        Map<String, Object> params = temuApiService.parseParams(json);
        log.info("Temu uploadImage userId={}", userId);
        return temuProductService.uploadImage(userId, params);
    }
}
