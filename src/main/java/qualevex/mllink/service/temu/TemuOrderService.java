/*
 * Sends order, after-sales and cancellation requests for a user through TemuApiService.invoke, and
 * each public method pairs one fixed API type string with the caller's parameter map. For the list
 * queries, a private defaults step first rewrites that same map in place. It renames alias keys,
 * fills in the page number and size, and caps the size. For the order and parent after-sales
 * lists, it also fills an update-time window that ends now. Callers should expect their map to be
 * changed after the call, and they must pass a mutable, non-null map.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.time.Instant;
import java.util.Map;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TemuOrderService {

  private static final String ORDER_LIST = "bg.order.list.v2.get";
  private static final String ORDER_DETAIL = "bg.order.detail.v2.get";
  private static final String ORDER_SHIPPING_INFO = "bg.order.shippinginfo.v2.get";
  private static final String ORDER_DECRYPT_SHIPPING = "bg.order.decryptshippinginfo.get";
  private static final String ORDER_AMOUNT = "bg.order.amount.query";
  private static final String PARENT_AFTER_SALES_LIST = "bg.aftersales.parentaftersales.list.get";
  private static final String AFTER_SALES_DETAIL_LIST = "bg.aftersales.aftersales.list.get";
  private static final String CANCEL_AFTER_SALES_LIST = "bg.aftersales.cancel.list.get";
  private static final String CANCEL_AFTER_SALES_AGREE = "bg.aftersales.cancel.agree";
  private static final String CANCEL_OUT_OF_STOCK_APPLY = "temu.order.cancel.outofstock.apply";
  private static final String CANCEL_OUT_OF_STOCK_RESULT = "temu.order.cancel.outofstock.result.get";
  private static final String CANCEL_APPEAL_APPLY = "temu.order.cancel.appeal.apply";
  private static final String CANCEL_APPEAL_RESULT = "temu.order.cancel.appeal.result.get";
  /**
   * Ninety days in seconds (90 × 86,400 = 7,776,000), and seven days below (604,800); these set
   * how far back the default windows start.
   */
  private static final int DEFAULT_AFTER_SALES_LOOKBACK_SECONDS = 90 * 24 * 60 * 60;
  private static final int DEFAULT_ORDER_LOOKBACK_SECONDS = 7 * 24 * 60 * 60;

  private final TemuApiService temuApiService;

  /**
   * After the defaults run, the request always carries pageNo, pageSize, updateAtStart and
   * updateAtEnd, whether the caller supplied them or not.
   */
  public JsonNode getOrderList(String userId, Map<String, Object> params) throws IOException {
    applyOrderListDefaults(params);
    return temuApiService.invoke(userId, ORDER_LIST, params);
  }

  /**
   * The single-record and action methods from here on pass the map through unchanged.
   */
  public JsonNode getOrderDetail(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, ORDER_DETAIL, params);
  }

  public JsonNode getOrderShippingInfo(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, ORDER_SHIPPING_INFO, params);
  }

  public JsonNode getDecryptShippingInfo(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, ORDER_DECRYPT_SHIPPING, params);
  }

  public JsonNode getOrderAmount(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, ORDER_AMOUNT, params);
  }

  /**
   * The createTime and startTime/endTime aliases are folded into the updateAt keys, and the
   * default window reaches back 90 days instead of 7.
   */
  public JsonNode getAfterSalesList(String userId, Map<String, Object> params) throws IOException {
    applyParentAfterSalesListDefaults(params);
    return temuApiService.invoke(userId, PARENT_AFTER_SALES_LIST, params);
  }

  /**
   * Only paging defaults apply here, and no time window is added.
   */
  public JsonNode getAfterSalesDetailList(String userId, Map<String, Object> params) throws IOException {
    applyAfterSalesDetailDefaults(params);
    return temuApiService.invoke(userId, AFTER_SALES_DETAIL_LIST, params);
  }

  public JsonNode getCancelAfterSalesList(String userId, Map<String, Object> params) throws IOException {
    applyCancelAfterSalesListDefaults(params);
    return temuApiService.invoke(userId, CANCEL_AFTER_SALES_LIST, params);
  }

  public JsonNode agreeCancelAfterSales(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, CANCEL_AFTER_SALES_AGREE, params);
  }

  public JsonNode applyCancelOutOfStock(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, CANCEL_OUT_OF_STOCK_APPLY, params);
  }

  public JsonNode getCancelOutOfStockResult(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, CANCEL_OUT_OF_STOCK_RESULT, params);
  }

  public JsonNode applyCancelAppeal(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, CANCEL_APPEAL_APPLY, params);
  }

  public JsonNode getCancelAppealResult(String userId, Map<String, Object> params) throws IOException {
    return temuApiService.invoke(userId, CANCEL_APPEAL_RESULT, params);
  }

  /**
   * Normalisation runs first so the presence checks below see the renamed keys. pageNumber is
   * moved only when pageNo is absent; if both are sent, pageNumber stays in the map.
   */
  private void applyOrderListDefaults(Map<String, Object> params) {
    normalizeOrderTimeParams(params);
    if (!params.containsKey("pageNo") && params.containsKey("pageNumber")) {
      params.put("pageNo", params.remove("pageNumber"));
    }
    if (!params.containsKey("pageNo")) {
      params.put("pageNo", 1);
    }
    if (!params.containsKey("pageSize")) {
      params.put("pageSize", 20);
    }
    // Only numeric sizes are capped: 250 becomes 100, while the String "250" passes through
    // unchanged.
    Object pageSize = params.get("pageSize");
    if (pageSize instanceof Number && ((Number) pageSize).intValue() > 100) {
      params.put("pageSize", 100);
    }
    // Read once so both bounds come from the same instant; with now = 1,000,000 and no bounds
    // given, the window is 395,200 to 1,000,000.
    long now = Instant.now().getEpochSecond();
    if (!params.containsKey("updateAtEnd") && !params.containsKey("updateTimeEnd")) {
      params.put("updateAtEnd", now);
    }
    // Each bound is filled on its own, so a caller giving only updateAtEnd = E still gets
    // updateAtStart = now − 604,800, not E − 604,800.
    if (!params.containsKey("updateAtStart") && !params.containsKey("updateTimeStart")) {
      params.put("updateAtStart", now - DEFAULT_ORDER_LOOKBACK_SECONDS);
    }
  }
  
  /**
   * Aliases are tried in order and only while the target is absent, so updateTimeStart beats
   * startTime when both are given, and the losing alias remains in the map.
   */
  private void normalizeOrderTimeParams(Map<String, Object> params) {
    copyAlias(params, "updateTimeStart", "updateAtStart");
    copyAlias(params, "updateTimeEnd", "updateAtEnd");
    copyAlias(params, "startTime", "updateAtStart");
    copyAlias(params, "endTime", "updateAtEnd");
  }
  
  private void applyParentAfterSalesListDefaults(Map<String, Object> params) {
    normalizeAfterSalesTimeParams(params);
    if (!params.containsKey("pageNo") && params.containsKey("pageNumber")) {
      params.put("pageNo", params.remove("pageNumber"));
    }
    if (!params.containsKey("pageNo")) {
      params.put("pageNo", 1);
    }
    if (!params.containsKey("pageSize")) {
      params.put("pageSize", 20);
    }
    Object pageSize = params.get("pageSize");
    if (pageSize instanceof Number && ((Number) pageSize).intValue() > 100) {
      params.put("pageSize", 100);
    }
    // Example: with now = 1,000,000,000 and no bounds, updateAtStart becomes 992,224,000.
    long now = Instant.now().getEpochSecond();
    if (!params.containsKey("updateAtEnd")) {
      params.put("updateAtEnd", now);
    }
    if (!params.containsKey("updateAtStart")) {
      params.put("updateAtStart", now - DEFAULT_AFTER_SALES_LOOKBACK_SECONDS);
    }
  }

  private void applyAfterSalesDetailDefaults(Map<String, Object> params) {
    if (!params.containsKey("pageNo") && params.containsKey("pageNumber")) {
      params.put("pageNo", params.remove("pageNumber"));
    }
    if (!params.containsKey("pageNo")) {
      params.put("pageNo", 1);
    }
    if (!params.containsKey("pageSize")) {
      params.put("pageSize", 20);
    }
    Object pageSize = params.get("pageSize");
    if (pageSize instanceof Number && ((Number) pageSize).intValue() > 100) {
      params.put("pageSize", 100);
    }
  }

  private void applyCancelAfterSalesListDefaults(Map<String, Object> params) {
    if (!params.containsKey("pageNo") && params.containsKey("pageNumber")) {
      params.put("pageNo", params.remove("pageNumber"));
    }
    if (!params.containsKey("pageNo")) {
      params.put("pageNo", 1);
    }
    if (!params.containsKey("pageSize")) {
      params.put("pageSize", 10);
    }
    Object pageSize = params.get("pageSize");
    // This list caps at 200 with a default of 10, so a size of 300 is sent as 200.
    if (pageSize instanceof Number && ((Number) pageSize).intValue() > 200) {
      params.put("pageSize", 200);
    }
  }

  private void normalizeAfterSalesTimeParams(Map<String, Object> params) {
    copyAlias(params, "createTimeStart", "updateAtStart");
    copyAlias(params, "createTimeEnd", "updateAtEnd");
    copyAlias(params, "startTime", "updateAtStart");
    copyAlias(params, "endTime", "updateAtEnd");
  }

  /**
   * Moves the value and removes the alias key. If the target key is already present, even mapped
   * to null, both keys are left untouched.
   */
  private void copyAlias(Map<String, Object> params, String alias, String target) {
    if (!params.containsKey(target) && params.containsKey(alias)) {
      params.put(target, params.remove(alias));
    }
  }
}
