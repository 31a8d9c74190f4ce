/*
 * Sends product, category, brand, compliance, image and SKU requests for a user to the Temu API,
 * and checks goods payloads before or instead of sending them. Each public call names one
 * operation constant and hands userId, that operation and a parameter map to
 * TemuApiService.invoke, often after an outside validator or normalizer has checked or rewritten
 * the map. The add and update paths check against a site profile built from the configured region
 * and site code, or from a caller's site code override. The normalization checks may first fetch
 * the category template by catId. Rewriting the goodsDesc HTML uploads each http image through
 * uploadImage.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.client.temu.TemuAddGoodsRequestValidator;
import qualevex.mllink.client.temu.TemuAddGoodsV3RequestValidator;
import qualevex.mllink.client.temu.TemuGoodsDescHttpImageRewriter;
import qualevex.mllink.client.temu.TemuGoodsListRequestNormalizer;
import qualevex.mllink.client.temu.TemuSaleStatusRequestValidator;
import qualevex.mllink.client.temu.TemuUpdateGoodsRequestValidator;
import qualevex.mllink.client.temu.normalization.TemuProductNormalizationIssue;
import qualevex.mllink.client.temu.normalization.TemuProductNormalizationStage;
import qualevex.mllink.client.temu.normalization.TemuProductNormalizationValidator;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;
import qualevex.mllink.exception.TemuApiException;
import qualevex.mllink.exception.TemuProductNormalizationExceptionResponse;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;

/**
 * Spring singleton with only the two final fields below, filled by the Lombok constructor; it
 * keeps no per-request state, so all request data travels in the params maps.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TemuProductService {

  /**
   * Each constant is the operation type passed as the second argument to invoke; every public
   * method below sends exactly one of them per remote call.
   */
  private static final String GOODS_CATS = "bg.local.goods.cats.get";
  private static final String GOODS_TEMPLATE = "bg.local.goods.template.get";
  private static final String GOODS_LIST = "bg.local.goods.list.query";
  private static final String GOODS_LIST_RETRIEVE = "temu.local.goods.list.retrieve";
  private static final String GOODS_ADD = "bg.local.goods.add";
  private static final String GOODS_ADD_V3 = "temu.local.goods.v3.add";
  private static final String PRODUCT_ATTRIBUTES = "temu.local.product.attributes.get";
  private static final String PRODUCT_VARIATIONS = "temu.local.product.variation.get";
  private static final String GOODS_UPDATE = "bg.local.goods.update";
  private static final String GOODS_PARTIAL_UPDATE = "bg.local.goods.partial.update";
  private static final String GOODS_DELETE = "temu.local.goods.delete";
  private static final String GOODS_SALE_STATUS = "bg.local.goods.sale.status.set";
  private static final String GOODS_SKU_LIST = "bg.local.goods.sku.list.query";
  private static final String SKU_LIST_RETRIEVE = "temu.local.sku.list.retrieve";
  private static final String GOODS_DETAIL = "bg.local.goods.detail.query";
  private static final String GOODS_PUBLISH_STATUS = "bg.local.goods.publish.status.get";
  private static final String GALLERY_SIGNATURE = "bg.local.goods.gallery.signature.get";
  private static final String IMAGE_MATERIAL_PROCESS = "bg.local.goods.image.material.process";
  private static final String IMAGE_UPLOAD = "temu.local.goods.image.v2.upload";
  private static final String SIZE_ELEMENTS = "bg.local.goods.size.element.get";
  /**
   * getBrandTrademark sends this operation when no usable brandId is given, and BRAND_TRADEMARK_V1
   * when one is.
   */
  private static final String BRAND_TRADEMARK = "temu.local.goods.brand.trademark.V2.get";
  private static final String BRAND_TRADEMARK_V1 = "bg.local.goods.brand.trademark.get";
  private static final String FREIGHT_TEMPLATE_LIST = "bg.freight.template.list.query";
  private static final String SPEC_ID_CREATE = "bg.local.goods.spec.id.get";
  private static final String CATEGORY_RECOMMEND = "bg.local.goods.category.recommend";
  private static final String PROPERTY_RECOMMEND = "bg.local.goods.property.get";
  private static final String GOODS_SPEC_DETAIL = "temu.local.goods.spec.info.get";
  private static final String PROPERTY_COMPLIANCE_CHECK = "bg.local.goods.property.compliance.check";
  private static final String COMPLIANCE_EXTRA_TEMPLATE = "bg.local.goods.compliance.extra.template.get";
  private static final String COMPLIANCE_RULES = "bg.local.goods.compliance.rules.get";
  private static final String ILLEGAL_VOCABULARY_CHECK = "temu.local.goods.illegal.vocabulary.check";
  private static final String OUT_GOODS_SN_CHECK = "bg.local.goods.out.sn.check";
  private static final String OUT_SKU_SN_CHECK = "bg.local.goods.sku.out.sn.check";
  private static final String OUT_GOODS_SN_SET = "bg.local.goods.out.sn.set";
  private static final String OUT_SKU_SN_SET = "bg.local.goods.sku.out.sn.set";
  private static final String TAX_CODE_GET = "bg.local.goods.tax.code.get";
  private static final String SKU_NET_CONTENT_UNIT = "temu.local.goods.sku.net.content.unit.query";
  private static final String CATEGORY_CHECK = "bg.local.goods.category.check";
  private static final String IMAGE_UPLOAD_AUTO = "bg.local.goods.image.upload";

  /**
   * All remote calls go through this service, keyed by userId and operation type.
   */
  private final TemuApiService temuApiService;
  /**
   * Supplies the region and site code that activeSiteProfile resolves into the default site rules.
   */
  private final TemuProperties temuProperties;

  /**
   * Resolved again on every call rather than cached, so each validation reads the current region
   * and site code.
   */
  private TemuSiteRegionCatalog.SiteProfile activeSiteProfile() {
    return TemuSiteRegionCatalog.resolveProfile(temuProperties.getRegion(), temuProperties.getSiteCode());
  }

  /**
   * params is changed in place, so it must be a non-null mutable map.
   */
  public JsonNode getCategoryList(String userId, Map<String, Object> params) throws IOException {
    // Only an absent key gets the default 0; a key that is present with a null value is sent as it
    // is.
    if (!params.containsKey("parentCatId")) {
      params.put("parentCatId", 0);
    }
    return temuApiService.invoke(userId, GOODS_CATS, params);
  }

  public JsonNode getCategoryTemplate(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, GOODS_TEMPLATE, params);
  }

  public JsonNode getSizeElements(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, SIZE_ELEMENTS, params);
  }

  /**
   * Brand trademark list.
   *
   * <p>Uses the V1 API when brandId is present, otherwise the V2 API.
   * Paging is normalized to page + size, size max = 100.
   */
  public JsonNode getBrandTrademark(String userId, Map<String, Object> params) throws IOException {
    // brandId counts as given only when it is non-null and its string form is not blank; for
    // example, " " selects the V2 operation. Both branches normalize paging the same way before
    // sending.
    if (params != null && params.get("brandId") != null
        && String.valueOf(params.get("brandId")).trim().length() > 0) {
      normalizeBrandTrademarkPaging(params);
      return temuApiService.invoke(userId, BRAND_TRADEMARK_V1, params);
    }

    normalizeBrandTrademarkPaging(params);
    return temuApiService.invoke(userId, BRAND_TRADEMARK, params);
  }

  /**
   * Normalize paging params for Temu brand-list calls:
   * pageNo/page/pageNumber -> page, pageSize/size -> size.
   */
  private void normalizeBrandTrademarkPaging(Map<String, Object> params) {
    // A null map is passed on to invoke unchanged, because only the V2 branch can receive it.
    if (params == null) {
      return;
    }

    // An existing page always wins, then pageNo, then pageNumber. {pageNo:3, pageNumber:5} becomes
    // page=3, and pageNumber stays in the map because only the alias that gets moved is removed.
    if (!params.containsKey("page") && params.containsKey("pageNo")) {
      params.put("page", params.remove("pageNo"));
    }
    if (!params.containsKey("page") && params.containsKey("pageNumber")) {
      params.put("page", params.remove("pageNumber"));
    }
    // With no page and no page alias, the first page is requested.
    if (!params.containsKey("page")) {
      params.put("page", 1);
    }

    // Same rule for size: an existing size wins over pageSize, and 25 is the default.
    if (!params.containsKey("size") && params.containsKey("pageSize")) {
      params.put("size", params.remove("pageSize"));
    }
    if (!params.containsKey("size")) {
      params.put("size", 25);
    }

    // The cap applies only when size is a Number. For example, 250 becomes 100, while values of
    // 100 or less, and non-numeric values, are left unchanged.
    Object size = params.get("size");
    if (size instanceof Number && ((Number) size).intValue() > 100) {
      params.put("size", 100);
    }
  }

  public JsonNode getFreightTemplateList(String userId, Map<String, Object> params)
      throws IOException {
    return temuApiService.invoke(userId, FREIGHT_TEMPLATE_LIST, params);
  }

  public JsonNode createSpecId(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, SPEC_ID_CREATE, params);
  }

  public JsonNode recommendCategories(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, CATEGORY_RECOMMEND, params);
  }

  public JsonNode recommendProperties(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, PROPERTY_RECOMMEND, params);
  }

  public JsonNode checkPropertyCompliance(String userId, Map<String, Object> params)
      throws IOException {
    return temuApiService.invoke(userId, PROPERTY_COMPLIANCE_CHECK, params);
  }

  public JsonNode getComplianceExtraTemplate(String userId, Map<String, Object> params)
      throws IOException {
    return temuApiService.invoke(userId, COMPLIANCE_EXTRA_TEMPLATE, params);
  }

  public JsonNode getComplianceRules(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, COMPLIANCE_RULES, params);
  }

  public JsonNode checkIllegalVocabulary(String userId, Map<String, Object> params)
      throws IOException {
    return temuApiService.invoke(userId, ILLEGAL_VOCABULARY_CHECK, params);
  }

  public JsonNode checkOutGoodsSn(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, OUT_GOODS_SN_CHECK, params);
  }

  public JsonNode checkOutSkuSn(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, OUT_SKU_SN_CHECK, params);
  }

  public JsonNode setOutGoodsSn(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, OUT_GOODS_SN_SET, params);
  }

  public JsonNode setOutSkuSn(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, OUT_SKU_SN_SET, params);
  }

  public JsonNode getTaxCode(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, TAX_CODE_GET, params);
  }

  public JsonNode getSkuNetContentUnits(String userId, Map<String, Object> params)
      throws IOException {
    return temuApiService.invoke(userId, SKU_NET_CONTENT_UNIT, params);
  }

  public JsonNode checkCategory(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, CATEGORY_CHECK, params);
  }

  /**
   * Temu 상품 목록 조회.
   */
  public JsonNode getGoodsList(String userId, Map<String, Object> params) throws IOException {
    // The normalizer changes params in place, so the request that goes out is the normalized map.
    TemuGoodsListRequestNormalizer.normalizeGoodsListQuery(params);
    return temuApiService.invoke(userId, GOODS_LIST, params);
  }

  /** 상품 목록 retrieve 조회. */
  public JsonNode retrieveGoodsList(String userId, Map<String, Object> params) throws IOException {
    TemuGoodsListRequestNormalizer.normalizeGoodsListRetrieve(params);
    return temuApiService.invoke(userId, GOODS_LIST_RETRIEVE, params);
  }

  public JsonNode addGoods(String userId, Map<String, Object> params) throws IOException {
    // The map returned by stripMlinkMeta, not the caller's params, is what gets validated and
    // sent.
    Map<String, Object> sanitized = TemuProductNormalizationValidator.stripMlinkMeta(params);
    // The validator's result is not read here, so a rejected request can only stop the upload by
    // throwing.
    TemuAddGoodsRequestValidator.validate(activeSiteProfile(), sanitized);
    return temuApiService.invoke(userId, GOODS_ADD, sanitized);
  }

  /** Create product using Temu V3 API (`goodsBasic` + `skuList`). */
  public JsonNode addGoodsV3(String userId, Map<String, Object> params) throws IOException {
    // The V3 body is checked and sent as received; unlike addGoods, it is not passed through
    // stripMlinkMeta.
    TemuAddGoodsV3RequestValidator.validate(params);
    return temuApiService.invoke(userId, GOODS_ADD_V3, params);
  }

  public JsonNode getProductAttributes(String userId, Map<String, Object> params)
      throws IOException {
    return temuApiService.invoke(userId, PRODUCT_ATTRIBUTES, params);
  }

  public JsonNode getProductVariations(String userId, Map<String, Object> params)
      throws IOException {
    return temuApiService.invoke(userId, PRODUCT_VARIATIONS, params);
  }

  /**
   * addGoods/updateGoods 사전 검증.
   *
   * <p>siteCodeOverride가 있으면 해당 site 규칙으로, 없으면 설정된 site 규칙으로 검증.
   */
  public Map<String, Object> validateAddGoods(Map<String, Object> params, String siteCodeOverride) {
    // A non-blank override is resolved with a null region. A null or blank override, such as "  ",
    // falls back to the configured profile.
    TemuSiteRegionCatalog.SiteProfile site = siteCodeOverride != null && !siteCodeOverride.trim().isEmpty()
        ? TemuSiteRegionCatalog.resolveProfile(null, siteCodeOverride)
        : activeSiteProfile();
    Map<String, Object> sanitized = TemuProductNormalizationValidator.stripMlinkMeta(params);
    TemuAddGoodsRequestValidator.validate(site, sanitized);

    // LinkedHashMap keeps keys in insertion order, so callers see valid, siteCode, siteId and
    // message in that order; the valid=true result is reached only when validate did not throw.
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("valid", true);
    result.put("siteCode", site.getSiteCode());
    result.put("siteId", site.getSiteId());
    result.put("message", "addGoods/updateGoods 사전 검증 통과");
    return result;
  }

  /**
   * addGoods 호출 전 정규화 검증 (Temu bg.local.goods.add).
   *
   * @param userId 조회용 Temu userId (카테고리 템플릿 조회 시 사용)
   * @param params addGoods와 동일 수신 바디
   */
  public Map<String, Object> validateAddGoodsNormalization(String userId, Map<String, Object> params)
      throws IOException {
    // With no stage given, the "all" stage is checked.
    return validateAddGoodsNormalization(userId, params, "all");
  }

  public Map<String, Object> validateAddGoodsNormalization(
      String userId, Map<String, Object> params, String stage)
      throws IOException {
    // The category template is fetched only for stages that include option checks, which saves a
    // remote call for the other stages.
    TemuProductNormalizationStage normalizedStage = TemuProductNormalizationStage.from(stage);
    JsonNode categoryTemplate = null;
    if (normalizedStage.includesOption()) {
      // This may still be null (no catId, blank userId, or a failed lookup), and collectIssues
      // then runs without a template.
      categoryTemplate = resolveCategoryTemplate(userId, params);
    }
    List<TemuProductNormalizationIssue> issues =
        TemuProductNormalizationValidator.collectIssues(params, categoryTemplate, normalizedStage);
    // A success map from the shared response helper, with the stage's wire value added.
    if (issues.isEmpty()) {
      Map<String, Object> ok = TemuProductNormalizationExceptionResponse.success("상품 등록 정규화 검증 통과");
      ok.put("stage", normalizedStage.wireValue());
      return ok;
    }
    // Failure result: valid=false, the stage, a summary text of all issues and one map per issue,
    // in the order collectIssues returned them.
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("valid", false);
    result.put("stage", normalizedStage.wireValue());
    result.put("message", TemuProductNormalizationValidator.formatSummary(issues));
    List<Map<String, Object>> issueMaps = new ArrayList<>();
    for (TemuProductNormalizationIssue issue : issues) {
      issueMaps.add(issue.toMap());
    }
    result.put("issues", issueMaps);
    return result;
  }

  /**
   * validateAddGoodsNormalization 규칙 위반 시 예외를 던진다.
   */
  public void validateAddGoodsNormalizationOrThrow(String userId, Map<String, Object> params)
      throws IOException {
    // Same default "all" stage as the map-returning variant.
    validateAddGoodsNormalizationOrThrow(userId, params, "all");
  }

  public void validateAddGoodsNormalizationOrThrow(
      String userId, Map<String, Object> params, String stage)
      throws IOException {
    // Uses the same template lookup rules as the map-returning variant, but leaves the reporting
    // of issues to validateOrThrow.
    TemuProductNormalizationStage normalizedStage = TemuProductNormalizationStage.from(stage);
    JsonNode categoryTemplate = null;
    if (normalizedStage.includesOption()) {
      categoryTemplate = resolveCategoryTemplate(userId, params);
    }
    TemuProductNormalizationValidator.validateOrThrow(params, categoryTemplate, normalizedStage);
  }

  /**
   * Returns null without any remote call when there is no positive catId or the userId is null or
   * blank.
   */
  private JsonNode resolveCategoryTemplate(String userId, Map<String, Object> params)
      throws IOException {
    Integer catId = extractCatId(params);
    if (catId == null || userId == null || userId.trim().isEmpty()) {
      return null;
    }
    Map<String, Object> templateParams = new LinkedHashMap<>();
    templateParams.put("catId", catId);
    // Only a TemuApiException is swallowed here; any other IOException from the template call
    // propagates and aborts the whole validation.
    try {
      return getCategoryTemplate(userId, templateParams);
    } catch (TemuApiException ex) {
      // A failed category template call is logged and validation continues without it.
      log.warn(
          "validateAddGoodsNormalization: category template skip userId={} catId={} temuErrorCode={} msg={}",
          userId,
          catId,
          ex.getTemuErrorCode(),
          ex.getMessage());
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private Integer extractCatId(Map<String, Object> params) {
    if (params == null) {
      return null;
    }
    // goodsBasic.catId is tried first, and the top-level catId only when that is missing, not
    // positive or unparseable. With goodsBasic.catId "0" and catId 15, the result is 15.
    Object goodsBasicObj = params.get("goodsBasic");
    if (goodsBasicObj instanceof Map) {
      Integer fromBasic = toPositiveCatId(((Map<String, Object>) goodsBasicObj).get("catId"));
      if (fromBasic != null) {
        return fromBasic;
      }
    }
    return toPositiveCatId(params.get("catId"));
  }

  /**
   * A Number is cut down by intValue (12.9 gives 12), and any other value is parsed from its
   * trimmed string (" 42 " gives 42). Zero, negative or unparseable values give null, so callers
   * only ever see a positive id or null.
   */
  private Integer toPositiveCatId(Object catId) {
    if (catId instanceof Number) {
      int value = ((Number) catId).intValue();
      return value > 0 ? value : null;
    }
    if (catId == null) {
      return null;
    }
    try {
      int value = Integer.parseInt(String.valueOf(catId).trim());
      return value > 0 ? value : null;
    } catch (NumberFormatException ignored) {
      return null;
    }
  }

  @SuppressWarnings("unchecked")
  private String extractGoodsDesc(Map<String, Object> params) {
    if (params == null) {
      return null;
    }
    Object goodsBasicObj = params.get("goodsBasic");
    if (goodsBasicObj instanceof Map) {
      Object desc = ((Map<String, Object>) goodsBasicObj).get("goodsDesc");
      if (desc != null) {
        return String.valueOf(desc);
      }
    }
    Object top = params.get("goodsDesc");
    return top == null ? null : String.valueOf(top);
  }

  /**
   * addGoodsV3 사전 검증.
   */
  public Map<String, Object> validateAddGoodsV3(Map<String, Object> params) {
    // The validator reports problems by throwing, so this map is built only for a request that
    // passed.
    TemuAddGoodsV3RequestValidator.validate(params);
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("valid", true);
    result.put("apiGeneration", "V3");
    result.put("temuType", GOODS_ADD_V3);
    result.put("message", "addGoodsV3 사전 검증 통과 (goodsBasic + skuList)");
    return result;
  }

  /**
   * updateGoods / partialUpdateGoods 사전 검증.
   *
   * @param mode partial | full
   */
  public Map<String, Object> validateUpdateGoods(
      Map<String, Object> params, String siteCodeOverride, String mode) {
    // Site choice follows the same override rule as validateAddGoods.
    TemuSiteRegionCatalog.SiteProfile site = siteCodeOverride != null && !siteCodeOverride.trim().isEmpty()
        ? TemuSiteRegionCatalog.resolveProfile(null, siteCodeOverride)
        : activeSiteProfile();
    // Only "full", in any case, selects FULL; null, "partial" or any other text selects PARTIAL.
    TemuUpdateGoodsRequestValidator.UpdateMode updateMode =
        "full".equalsIgnoreCase(mode)
            ? TemuUpdateGoodsRequestValidator.UpdateMode.FULL
            : TemuUpdateGoodsRequestValidator.UpdateMode.PARTIAL;
    TemuUpdateGoodsRequestValidator.validate(site, params, updateMode);

    Map<String, Object> result = new LinkedHashMap<>();
    result.put("valid", true);
    result.put("mode", updateMode.name().toLowerCase());
    result.put("siteCode", site.getSiteCode());
    result.put("siteId", site.getSiteId());
    result.put("message", "updateGoods/partialUpdateGoods 사전 검증 통과");
    return result;
  }

  /**
   * A full update is always checked against the configured site, with FULL rules.
   */
  public JsonNode updateGoods(String userId, Map<String, Object> params) throws IOException {
    TemuUpdateGoodsRequestValidator.validate(
        activeSiteProfile(), params, TemuUpdateGoodsRequestValidator.UpdateMode.FULL);
    return temuApiService.invoke(userId, GOODS_UPDATE, params);
  }

  /**
   * A partial update is checked with PARTIAL rules before it goes out under the partial-update
   * operation.
   */
  public JsonNode partialUpdateGoods(String userId, Map<String, Object> params) throws IOException {
    TemuUpdateGoodsRequestValidator.validate(
        activeSiteProfile(), params, TemuUpdateGoodsRequestValidator.UpdateMode.PARTIAL);
    return temuApiService.invoke(userId, GOODS_PARTIAL_UPDATE, params);
  }

  public JsonNode deleteGoods(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, GOODS_DELETE, params);
  }

  /**
   * 판매 상태 설정.
   */
  public JsonNode setSaleStatus(String userId, Map<String, Object> params) throws IOException {
    // The request is checked before sending, so an invalid onsale value never reaches the remote
    // API.
    TemuSaleStatusRequestValidator.validate(params);
    return temuApiService.invoke(userId, GOODS_SALE_STATUS, params);
  }

  /**
   * setSaleStatus 사전 검증.
   */
  public Map<String, Object> validateSaleStatus(Map<String, Object> params) {
    TemuSaleStatusRequestValidator.validate(params);
    // params is read only after validate has accepted it, and the raw onsale value is resolved
    // into the int that both the action text and the response use.
    int onsale = TemuSaleStatusRequestValidator.resolveOnsale(params.get("onsale"));
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("valid", true);
    result.put("action", TemuSaleStatusRequestValidator.describeAction(onsale));
    result.put("onsale", onsale);
    result.put("message", "setSaleStatus 사전 검증 통과");
    return result;
  }

  /**
   * SKU 목록 조회.
   */
  public JsonNode getSkuList(String userId, Map<String, Object> params) throws IOException {
    // The SKU query map is normalized in place before sending, like the goods list.
    TemuGoodsListRequestNormalizer.normalizeSkuListQuery(params);
    return temuApiService.invoke(userId, GOODS_SKU_LIST, params);
  }

  /** SKU 목록 retrieve 조회. */
  public JsonNode retrieveSkuList(String userId, Map<String, Object> params) throws IOException {
    TemuGoodsListRequestNormalizer.normalizeSkuListRetrieve(params);
    return temuApiService.invoke(userId, SKU_LIST_RETRIEVE, params);
  }

  public JsonNode getGoodsDetail(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, GOODS_DETAIL, params);
  }

  /**
   * 상품 게시 상태 조회.
   */
  public JsonNode getPublishStatus(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, GOODS_PUBLISH_STATUS, params);
  }

  /**
   * 규격 속성 값 조회 (상품 상세).
   */
  public JsonNode getGoodsSpecDetail(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, GOODS_SPEC_DETAIL, params);
  }

  /**
   * 갤러리 서명 조회.
   */
  public JsonNode getGallerySignature(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, GALLERY_SIGNATURE, params);
  }

  /**
   * 이미지 소재 처리.
   */
  public JsonNode processImageMaterial(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, IMAGE_MATERIAL_PROCESS, params);
  }

  /**
   * 이미지 업로드 — bg.local.goods.image.upload.
   */
  public JsonNode uploadImageAuto(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, IMAGE_UPLOAD_AUTO, params);
  }

  /**
   * 이미지 업로드 (fileUrl, catId, usage ...).
   */
  public JsonNode uploadImage(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, IMAGE_UPLOAD, params);
  }

  /**
   * 상품 상세 goodsDesc HTML의 http 이미지를 Temu URL로 변환.
   *
   * <p>각 이미지는 {@code temu.local.goods.image.v2.upload}(usage=1)로 업로드.
   */
  public Map<String, Object> rewriteGoodsDescHttpImages(
      String userId, Map<String, Object> params) throws IOException {
    // The catId check comes first, so nothing is uploaded when the category id is missing or not
    // positive.
    Integer catId = extractCatId(params);
    if (catId == null) {
      throw new TemuApiException("catId is required for rewriteGoodsDescHttpImages.");
    }
    String goodsDesc = extractGoodsDesc(params);
    // A missing description is treated as empty text, so the rewrite still runs and can report
    // zero rewritten images.
    if (goodsDesc == null) {
      goodsDesc = "";
    }
    // The rewriter calls back into upload with each image source and the category id; every
    // callback becomes one uploadImage call under this userId.
    TemuGoodsDescHttpImageRewriter.RewriteResult result =
        TemuGoodsDescHttpImageRewriter.rewrite(
            goodsDesc,
            catId,
            new TemuGoodsDescHttpImageRewriter.DetailImageUploader() {
              @Override
              public List<String> upload(String fileUrl, int catIdForUpload) throws IOException {
                return uploadDetailImageUrls(userId, fileUrl, catIdForUpload);
              }
            });
    // The rewriter's result map is extended with the catId that was used and a message chosen by
    // the rewritten count.
    Map<String, Object> body = result.toMap();
    body.put("catId", catId);
    body.put(
        "message",
        result.getRewrittenCount() == 0
            ? "goodsDesc에 변환할 http 이미지가 없습니다."
            : "goodsDesc http 이미지를 Temu URL로 변환했습니다.");
    return body;
  }

  /**
   * Builds the upload request (fileUrl, catId, detail-image usage) and returns every URL the
   * response holds. It turns API failures, empty results and timeouts into a TemuApiException that
   * names the source URL.
   */
  private List<String> uploadDetailImageUrls(String userId, String fileUrl, int catId)
      throws IOException {
    Map<String, Object> uploadParams = new LinkedHashMap<>();
    uploadParams.put("fileUrl", fileUrl);
    uploadParams.put("catId", catId);
    uploadParams.put("usage", TemuGoodsDescHttpImageRewriter.USAGE_DETAIL_IMAGE);
    try {
      JsonNode response = uploadImage(userId, uploadParams);
      List<String> urls = extractUploadedImageUrls(response);
      // A reply without any URL counts as a failed upload, because the rewriter would have nothing
      // to put in place of the source.
      if (urls.isEmpty()) {
        throw new TemuApiException("상세 http 이미지를 Temu가 받을 수 없거나 URL이 비었습니다. src=" + fileUrl);
      }
      return urls;
    } catch (TemuApiException ex) {
      throw new TemuApiException(
          "상세 http 이미지를 Temu가 받을 수 없습니다. src="
              + fileUrl
              + " — "
              + ex.getMessage(),
          ex);
    } catch (IOException ex) {
      // Timeouts are reported as a TemuApiException naming the image; any other I/O failure is
      // rethrown unchanged.
      if (isTimeout(ex)) {
        throw new TemuApiException("상세 이미지 업로드 타임아웃. src=" + fileUrl, ex);
      }
      throw ex;
    }
  }

  /**
   * Reads result.images[].url and falls back to result.url only when the array gave nothing.
   * {"result":{"images":[{"url":" a "},{"url":""}]}} gives ["a"], and {"result":{"url":"b"}} gives
   * ["b"].
   */
  private static List<String> extractUploadedImageUrls(JsonNode response) {
    List<String> urls = new ArrayList<>();
    if (response == null) {
      return urls;
    }
    JsonNode result = response.path("result");
    JsonNode images = result.path("images");
    if (images.isArray()) {
      for (JsonNode image : images) {
        String url = textOrNull(image.path("url"));
        if (url != null) {
          urls.add(url);
        }
      }
    }
    if (urls.isEmpty()) {
      String single = textOrNull(result.path("url"));
      if (single != null) {
        urls.add(single);
      }
    }
    return urls;
  }

  /**
   * Missing nodes, JSON null and text that is blank after trimming all give null, so callers keep
   * only non-empty trimmed URLs.
   */
  private static String textOrNull(JsonNode node) {
    if (node == null || node.isMissingNode() || node.isNull()) {
      return null;
    }
    String value = node.asText(null);
    if (value == null) {
      return null;
    }
    String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  /**
   * Walks the exception and its whole cause chain. SocketTimeoutException is itself an
   * InterruptedIOException, and messages are matched without regard to case, so an IOException
   * with message "Read timed out" counts as a timeout.
   */
  private static boolean isTimeout(Throwable throwable) {
    for (Throwable current = throwable; current != null; current = current.getCause()) {
      if (current instanceof SocketTimeoutException || current instanceof InterruptedIOException) {
        return true;
      }
      String message = current.getMessage();
      if (message != null) {
        String lower = message.toLowerCase();
        if (lower.contains("timed out") || lower.contains("timeout")) {
          return true;
        }
      }
    }
    return false;
  }
}
