/*
 * Checks a price-change request map before it is sent and throws TemuApiException with the first
 * failing path, such as skuPriceList[1].skuId. It requires goodsId, a non-empty skuPriceList, and,
 * for each entry, a skuId not seen earlier plus a basePrice map with a currency and a positive
 * amount.
 */
package qualevex.mllink.client.temu;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qualevex.mllink.exception.TemuApiException;

/**
 * updateGoodsPrice(bg.local.goods.priceorder.change.sku.price) 요청 사전 검증.
 */
public final class TemuChangeSkuPriceRequestValidator {

    public static final String SKU_PRICE_LIST = "skuPriceList";

    private TemuChangeSkuPriceRequestValidator() {
    }

    public static void validate(Map<String, Object> params) {
        if (params == null || params.get("goodsId") == null
                || String.valueOf(params.get("goodsId")).trim().isEmpty()) {
            throw new TemuApiException("goodsId가 필요합니다.");
        }
        Object listObj = params.get(SKU_PRICE_LIST);
        if (!(listObj instanceof List) || ((List<?>) listObj).isEmpty()) {
            throw new TemuApiException(SKU_PRICE_LIST + " 에 1건 이상 필요합니다.");
        }
        List<?> list = (List<?>) listObj;
        // skuIds are compared by string form, so 101 as a number and "101" as a string count as
        // duplicates.
        Set<String> skuIds = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String prefix = SKU_PRICE_LIST + "[" + i + "]";
            // A non-map entry is treated like an entry without a skuId.
            Map<?, ?> item = list.get(i) instanceof Map ? (Map<?, ?>) list.get(i) : null;
            Object skuId = item == null ? null : item.get("skuId");
            if (skuId == null || String.valueOf(skuId).trim().isEmpty()) {
                throw new TemuApiException(prefix + ".skuId 가 필요합니다.");
            }
            if (!skuIds.add(String.valueOf(skuId))) {
                throw new TemuApiException(prefix + ": 동일 skuId=" + skuId + " 가 중복되었습니다.");
            }
            // item is non-null here, since a null item already failed the skuId check.
            Map<?, ?> basePrice = item.get("basePrice") instanceof Map ? (Map<?, ?>) item.get("basePrice") : null;
            if (basePrice == null || basePrice.get("currency") == null
                    || String.valueOf(basePrice.get("currency")).trim().isEmpty()) {
                throw new TemuApiException(prefix + ".basePrice 는 {amount, currency} 객체여야 합니다.");
            }
            if (!isPositive(basePrice.get("amount"))) {
                throw new TemuApiException(prefix + ".basePrice.amount 는 0보다 큰 숫자여야 합니다. 현재: "
                        + basePrice.get("amount"));
            }
        }
    }

    private static boolean isPositive(Object amount) {
        try {
            // Amounts may be numbers or numeric strings: "12.50" passes, while "0", "-1", "abc",
            // null and "NaN" fail, the last because NaN > 0 is false.
            return amount != null && Double.parseDouble(String.valueOf(amount).trim()) > 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }
}
