/*
 * Structural pre-checks for an addGoodsV3 body, throwing TemuApiException on the first problem.
 * The body, goodsBasic, goodsName and skuList must be present and non-empty, and every SKU must be
 * a map. A SKU may not carry an empty variations list or a specIdList key. The top level may not
 * carry goodsProperty or goodsProperties. Unlike the site-based validator, empty input is an error
 * here, and no site profile is consulted.
 */
package qualevex.mllink.client.temu;

import java.util.List;
import java.util.Map;

import qualevex.mllink.exception.TemuApiException;

/**
 * addGoodsV3 요청 사전 검증.
 */
public final class TemuAddGoodsV3RequestValidator {

	private TemuAddGoodsV3RequestValidator() {
	}

	public static void validate(Map<String, Object> params) {
		if (params == null || params.isEmpty()) {
			throw new TemuApiException("addGoodsV3 body 가 비어 있습니다.");
		}

		Map<String, Object> goodsBasic = asMap(params.get("goodsBasic"));
		if (goodsBasic == null || goodsBasic.isEmpty()) {
			throw new TemuApiException("addGoodsV3.goodsBasic 은 필수입니다.");
		}
		// Blank means null or whitespace-only after String.valueOf, so a numeric goodsName passes.
		if (isBlank(goodsBasic.get("goodsName"))) {
			throw new TemuApiException("addGoodsV3.goodsBasic.goodsName 은 필수입니다.");
		}

		Object skuListObj = params.get("skuList");
		if (!(skuListObj instanceof List) || ((List<?>) skuListObj).isEmpty()) {
			throw new TemuApiException("addGoodsV3.skuList 는 최소 1개 SKU가 필요합니다.");
		}

		List<?> skuList = (List<?>) skuListObj;
		for (int i = 0; i < skuList.size(); i++) {
			Map<String, Object> sku = asMap(skuList.get(i));
			if (sku == null) {
				throw new TemuApiException("addGoodsV3.skuList[" + i + "] 가 객체가 아닙니다.");
			}
			Object variations = sku.get("variations");
			// Only an empty list fails here, and an absent or non-list variations value passes.
			if (variations instanceof List && ((List<?>) variations).isEmpty()) {
				throw new TemuApiException("addGoodsV3.skuList[" + i + "].variations 가 비어 있습니다. "
						+ "variation.get 의 name/value 를 사용하세요. (Legacy specIdList 아님)");
			}
			// The key alone is enough to fail, even when its value is null.
			if (sku.containsKey("specIdList")) {
				throw new TemuApiException("addGoodsV3.skuList[" + i + "] 에 Legacy specIdList 가 있습니다. "
						+ "V3는 variations[{name,value}] 를 사용합니다.");
			}
		}

		// Checked after the SKU loop, so any SKU error is reported before this one.
		if (params.containsKey("goodsProperty") || params.containsKey("goodsProperties")) {
			throw new TemuApiException("addGoodsV3 는 goodsProperty/goodsProperties 대신 attributes[{name,value[]}] 를 사용합니다.");
		}
	}

	private static boolean isBlank(Object value) {
		return value == null || String.valueOf(value).trim().isEmpty();
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value) {
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		}
		return null;
	}
}
