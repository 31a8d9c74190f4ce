/*
 * Lists goods in three states by passing the caller's parameters and a GoodsStatusQuery value to
 * TemuGoodsStatusListRequestFactory, then sending the body it returns under one goods-list API
 * type.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.client.temu.TemuGoodsStatusListRequestFactory;
import qualevex.mllink.client.temu.TemuGoodsStatusListRequestFactory.GoodsStatusQuery;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TemuProductStatusQueryService {

  private static final String GOODS_LIST_QUERY = "bg.local.goods.list.query";

  private final TemuApiService temuApiService;

  public JsonNode getInactiveGoodsList(String userId, Map<String, Object> params) throws IOException {
    return query(userId, params, GoodsStatusQuery.INACTIVE);
  }

  public JsonNode getIncompleteGoodsList(String userId, Map<String, Object> params) throws IOException {
    return query(userId, params, GoodsStatusQuery.INCOMPLETE);
  }

  public JsonNode getDraftGoodsList(String userId, Map<String, Object> params) throws IOException {
    return query(userId, params, GoodsStatusQuery.DRAFT);
  }

  /**
   * The map returned by the factory is sent instead of params, so the three public methods differ
   * only in the status value.
   */
  private JsonNode query(String userId, Map<String, Object> params, GoodsStatusQuery status)
      throws IOException {
    Map<String, Object> body = TemuGoodsStatusListRequestFactory.build(params, status);
    return temuApiService.invoke(userId, GOODS_LIST_QUERY, body);
  }
}
