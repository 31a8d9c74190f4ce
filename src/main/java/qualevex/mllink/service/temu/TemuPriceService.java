/*
 * Sends SKU price, price-order, recommended-price and appeal-order requests for a user through
 * TemuApiService.invoke, each under a fixed API type string. Price changes go through
 * TemuChangeSkuPriceRequestValidator before sending, and validateChangeSkuPrice runs the same
 * check without any remote call. The query methods rewrite the caller's map in place, renaming
 * pageNo and pageSize to page and size and filling defaults, so they need a mutable map.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.client.temu.TemuChangeSkuPriceRequestValidator;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TemuPriceService {

  private static final String SKU_PRICE_LIST = "bg.local.goods.sku.list.price.query";
  private static final String CHANGE_SKU_PRICE = "bg.local.goods.priceorder.change.sku.price";
  private static final String PRICE_ORDER_QUERY = "bg.local.goods.priceorder.query";
  private static final String PRICE_ORDER_ACCEPT = "bg.local.goods.priceorder.accept";
  private static final String PRICE_ORDER_REJECT = "temu.local.goods.priceorder.reject";
  private static final String PRICE_ORDER_NEGOTIATE = "bg.local.goods.priceorder.negotiate";
  private static final String RECOMMENDED_PRICE_QUERY = "temu.local.goods.recommendedprice.query";
  private static final String APPEAL_ORDER_QUERY = "temu.local.goods.appealorder.query";
  private static final String APPEAL_ORDER_CREATE = "temu.local.goods.appealorder.create";

  private final TemuApiService temuApiService;

  public JsonNode getGoodsPriceList(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, SKU_PRICE_LIST, params);
  }

  /**
   * The validator runs before invoke, so an exception from it stops the request from being sent.
   */
  public JsonNode updateGoodsPrice(String userId, Map<String, Object> params) throws IOException {
    TemuChangeSkuPriceRequestValidator.validate(params);
    return temuApiService.invoke(userId, CHANGE_SKU_PRICE, params);
  }

  /**
   * Takes no userId because nothing is sent. Reaching the result map means validate returned
   * normally, so valid is always true here.
   */
  public Map<String, Object> validateChangeSkuPrice(Map<String, Object> params) {
    // API를 호출하지 않고 판매가 수정 요청값만 점검한다.
    TemuChangeSkuPriceRequestValidator.validate(params);
    // Insertion order is kept, so valid comes before message.
    Map<String, Object> result = new LinkedHashMap<>();
    result.put("valid", true);
    result.put("message", "updateGoodsPrice 사전 검증 통과");
    return result;
  }

  public JsonNode getGoodsPriceOrder(String userId, Map<String, Object> params) throws IOException {
    applyPriceOrderQueryDefaults(params);
    return temuApiService.invoke(userId, PRICE_ORDER_QUERY, params);
  }

  /**
   * The default type 20 is added only when the key is absent, and an explicit null is kept.
   */
  public JsonNode getRecommendedPrice(String userId, Map<String, Object> params) throws IOException {
    if (!params.containsKey("recommendedPriceType")) {
      params.put("recommendedPriceType", 20);
    }
    return temuApiService.invoke(userId, RECOMMENDED_PRICE_QUERY, params);
  }

  public JsonNode getAppealOrder(String userId, Map<String, Object> params) throws IOException {
    applyPageDefaults(params);
    return temuApiService.invoke(userId, APPEAL_ORDER_QUERY, params);
  }

  public JsonNode createAppealOrder(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, APPEAL_ORDER_CREATE, params);
  }

  public JsonNode acceptGoodsPriceOrder(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, PRICE_ORDER_ACCEPT, params);
  }

  public JsonNode rejectGoodsPriceOrder(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, PRICE_ORDER_REJECT, params);
  }

  public JsonNode negotiateGoodsPriceOrder(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, PRICE_ORDER_NEGOTIATE, params);
  }

  private void applyPriceOrderQueryDefaults(Map<String, Object> params) {
    applyPageDefaults(params);
    copyAlias(params, "pageNo", "page");
    copyAlias(params, "pageSize", "size");
  }

  /**
   * Keeps an existing page or size and otherwise takes pageNo or pageSize; for example, {pageNo:
   * 3} becomes {page: 3, size: 20}. Unlike the order lists, no size cap is applied.
   */
  private void applyPageDefaults(Map<String, Object> params) {
    if (!params.containsKey("page") && params.containsKey("pageNo")) {
      params.put("page", params.remove("pageNo"));
    }
    if (!params.containsKey("page")) {
      params.put("page", 1);
    }
    if (!params.containsKey("size") && params.containsKey("pageSize")) {
      params.put("size", params.remove("pageSize"));
    }
    if (!params.containsKey("size")) {
      params.put("size", 20);
    }
  }

  /**
   * The alias is moved only while the target key is absent, and the alias key is removed when it
   * is used.
   */
  private void copyAlias(Map<String, Object> params, String alias, String target) {
    if (!params.containsKey(target) && params.containsKey(alias)) {
      params.put(target, params.remove(alias));
    }
  }
}
