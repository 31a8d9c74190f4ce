/*
 * Checks a Temu goods-update request map before it is sent and throws TemuApiException at the
 * first rule it breaks. validate requires a goodsId and collects the specIds declared in the goods
 * properties. It then sorts each skuList entry by whether it carries a non-blank skuId. Existing
 * SKUs may not carry basePrice, quantity or specIdList, while new SKUs must carry all three and
 * use a unique spec combination. After the per-SKU pass, the request goes through
 * TemuAddGoodsRequestValidator with the fields already checked here removed, and then through the
 * second-hand checks in TemuSecondHandCatalog.
 */
package qualevex.mllink.client.temu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qualevex.mllink.config.temu.TemuSecondHandCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;
import qualevex.mllink.exception.TemuApiException;

/**
 * Temu UpdateGoods 요청 사전 검증.
 * FULL (전체 수정) / PARTIAL (부분 수정) 모드별 규칙 지원.
 */
public final class TemuUpdateGoodsRequestValidator {

    /**
     * Inclusive bounds for a new SKU's quantity, applied by validateQuantity: 0 and 999999 both
     * pass, while -1 and 1000000 fail.
     */
    public static final int MIN_QUANTITY = 0;
    public static final int MAX_QUANTITY = 999999;

    private TemuUpdateGoodsRequestValidator() {}

    /**
     * The mode only changes how an existing SKU's outSkuSn is handled: FULL rejects a value that
     * is present but blank, and PARTIAL accepts it.
     */
    public enum UpdateMode {
        /** 전체 상품 데이터 교체 */
        FULL,
        /** 부분 수정 */
        PARTIAL
    }

    /**
     * Both shortcuts validate against the KR site profile, so prices are checked with that
     * profile's currencies and bounds.
     */
    public static void validateFullUpdate(Map<String, Object> params) {
        validate(TemuSiteRegionCatalog.resolveProfile("KR", null), params, UpdateMode.FULL);
    }
    public static void validatePartialUpdate(Map<String, Object> params) {
        validate(TemuSiteRegionCatalog.resolveProfile("KR", null), params, UpdateMode.PARTIAL);
    }

    /**
     * Null or empty params get the same missing-goodsId message as requireGoodsId. Spec ids are
     * collected before the SKU loop because new SKUs are matched against them.
     */
    public static void validate(TemuSiteRegionCatalog.SiteProfile site, Map<String, Object> params, UpdateMode mode) {
        if (params == null || params.isEmpty()) {
            throw new TemuApiException("goodsId가 필요합니다.");
        }
        requireGoodsId(params);

        Set<Object> goodsPropertySpecIds = collectGoodsPropertySpecIds(params);
        // asMapList drops entries that are not maps, so the index in error prefixes counts only
        // map entries; for ["x", {...}] the map is reported as skuList[0].
        List<Map<String, Object>> skuList = asMapList(params.get("skuList"));
        // Without a usable skuList the raw params go straight to the add-goods validator, and the
        // method returns before the second-hand check at the end.
        if (skuList == null || skuList.isEmpty()) {
            // skuList 없는 경우: 공통 검증만 수행
            TemuAddGoodsRequestValidator.validate(site, params);
            return;
        }

        // Holds the order-independent spec signatures of the new SKUs seen so far; existing SKUs
        // never add to it, so new SKUs are compared only with each other.
        Set<String> newSkuSpecSignatures = new HashSet<String>();

        for (int i = 0; i < skuList.size(); i++) {
            Map<String, Object> sku = skuList.get(i);
            // A skuId that is null or only whitespace counts as absent, so such an entry is
            // validated as a new SKU and must then carry basePrice, quantity and specIdList.
            boolean existingSku = hasSkuId(sku);
            if (existingSku) {
                validateExistingSku(site, sku, i, mode);
            } else {
                validateNewSku(site, sku, i, goodsPropertySpecIds, newSkuSpecSignatures);
            }
        }

        // 공통 필수·enum·속성 검증 (skuList는 별도 처리)
        TemuAddGoodsRequestValidator.validate(site, stripSkuListForCommonValidation(params, skuList));
        // Runs on the original params rather than the stripped copy, so it still sees the SKU
        // fields removed for the common check.
        TemuSecondHandCatalog.validateAddGoodsParams(params);
    }

    private static void requireGoodsId(Map<String, Object> params) {
        Object goodsId = params.get("goodsId");
        if (goodsId == null || String.valueOf(goodsId).trim().isEmpty()) {
            throw new TemuApiException("goodsId가 필요합니다.");
        }
    }

    private static void validateExistingSku(
            TemuSiteRegionCatalog.SiteProfile site,
            Map<String, Object> sku,
            int index,
            UpdateMode mode) {
        String prefix = "skuList[" + index + "]";
        if (!hasSkuId(sku)) {
            throw new TemuApiException(prefix + ": 기존 SKU 수정 시 skuId가 필요합니다.");
        }
        // forbidField ignores keys whose value is null, so sending basePrice: null on an existing
        // SKU passes.
        forbidField(sku, "basePrice", prefix, "기존 SKU는 basePrice 변경 불가 — updateGoodsPrice 사용");
        forbidField(sku, "quantity", prefix, "기존 SKU는 quantity 변경 불가 — updateGoodsStock 사용");
        forbidField(sku, "specIdList", prefix, "기존 SKU는 specIdList 변경 불가");

        // outSkuSn: 전체 수정에서는 빈값이면 기존값이 삭제되므로 거부
        if (sku.containsKey("outSkuSn")) {
            validateOutSkuSn(sku.get("outSkuSn"), prefix + ".outSkuSn");
            if (UpdateMode.FULL == mode && isBlank(sku.get("outSkuSn"))) {
                throw new TemuApiException(
                        prefix + ".outSkuSn: full update 시 빈값은 기존값이 삭제됩니다. 의도적 삭제가 아니면 필드를 제거하세요.");
            }
        }

        // The remaining fields, without skuId, listPrice and outSkuSn, go to the add-goods
        // validator as a one-item skuList; listPrice is then checked here against the retail
        // bounds instead.
        validateExistingSkuMeasurements(site, sku, index);
        validateMoneyField(site, sku.get("listPrice"), prefix + ".listPrice", false);
    }

    private static void validateNewSku(
            TemuSiteRegionCatalog.SiteProfile site,
            Map<String, Object> sku,
            int index,
            Set<Object> goodsPropertySpecIds,
            Set<String> newSkuSpecSignatures) {
        String prefix = "skuList[" + index + "]";
        if (hasSkuId(sku)) {
            throw new TemuApiException(prefix + ": 신규 SKU에는 skuId를 포함하면 안 됩니다.");
        }
        // requireField treats a null value the same as a missing key.
        requireField(sku, "basePrice", prefix);
        requireField(sku, "quantity", prefix);
        requireField(sku, "specIdList", prefix);

        validateBasePrice(site, sku.get("basePrice"), prefix + ".basePrice");
        validateQuantity(sku.get("quantity"), prefix + ".quantity");

        List<?> specIdList = asList(sku.get("specIdList"));
        if (specIdList == null || specIdList.isEmpty()) {
            throw new TemuApiException(prefix + ".specIdList 는 최소 1개의 specId가 필요합니다.");
        }
        if (specIdList.size() > 2) {
            throw new TemuApiException(prefix + ".specIdList 는 최대 2개까지 가능합니다.");
        }

        // Signatures are sorted, so specIdList [20, 10] and [10, 20] both give "10,20", and the
        // second SKU with either order is rejected as a duplicate.
        String signature = specSignature(specIdList);
        if (!newSkuSpecSignatures.add(signature)) {
            throw new TemuApiException(prefix + ".specIdList 조합이 skuList 내 다른 신규 SKU와 중복됩니다.");
        }
        for (Object specId : specIdList) {
            // If no specIds were declared in goodsProperty or goodsProperties, the membership
            // check is skipped. Otherwise ids are compared as strings, so the number 10 matches a
            // declared "10".
            if (!goodsPropertySpecIds.isEmpty()
                    && !goodsPropertySpecIds.contains(normalizeSpecId(specId))) {
                throw new TemuApiException(prefix + ".specIdList 의 specId=" + specId
                        + " 가 goodsProperties 에 없습니다. 신규 SKU 추가 시 goodsProperty에 spec도 추가하세요.");
            }
        }

        if (sku.containsKey("outSkuSn") && sku.get("outSkuSn") != null) {
            validateOutSkuSn(sku.get("outSkuSn"), prefix + ".outSkuSn");
        }
    }

    private static void validateExistingSkuMeasurements(
            TemuSiteRegionCatalog.SiteProfile site,
            Map<String, Object> sku,
            int index) {
        // Works on a copy so the caller's SKU map keeps skuId, listPrice and outSkuSn.
        Map<String, Object> copy = new LinkedHashMap<String, Object>(sku);
        copy.remove("skuId");
        copy.remove("listPrice");
        copy.remove("outSkuSn");
        Map<String, Object> params = new LinkedHashMap<String, Object>();
        params.put("skuList", Collections.singletonList(copy));
        TemuAddGoodsRequestValidator.validate(site, params);
    }

    private static Map<String, Object> stripSkuListForCommonValidation(
            Map<String, Object> params,
            List<Map<String, Object>> skuList) {
        // These are shallow copies: the request map and each SKU map are new, but values such as
        // nested property lists are shared with the caller's objects.
        Map<String, Object> copy = new LinkedHashMap<String, Object>(params);
        List<Map<String, Object>> sanitized = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> sku : skuList) {
            sanitized.add(sanitizeSkuForCommonValidation(sku));
        }
        copy.put("skuList", sanitized);
        return copy;
    }

    /**
     * Removes the fields the per-SKU pass has already validated and flattens listPrice, so the
     * common validator receives a plain amount.
     */
    private static Map<String, Object> sanitizeSkuForCommonValidation(Map<String, Object> sku) {
        Map<String, Object> item = new LinkedHashMap<String, Object>(sku);
        item.remove("quantity");
        item.remove("specIdList");
        item.remove("basePrice");
        normalizeMoneyField(item, "listPrice");
        return item;
    }

    /**
     * Replaces a {amount, currency} map with the amount as a string, so {amount: 12000, ...}
     * becomes "12000". A map without amount, or a value that is not a map, is left unchanged.
     */
    private static void normalizeMoneyField(Map<String, Object> sku, String field) {
        Object value = sku.get(field);
        if (value instanceof Map) {
            Map<?, ?> priceMap = (Map<?, ?>) value;
            if (priceMap.get("amount") != null) {
                sku.put(field, String.valueOf(priceMap.get("amount")));
            }
        }
    }

    private static void validateBasePrice(TemuSiteRegionCatalog.SiteProfile site, Object basePrice, String fieldName) {
        if (!(basePrice instanceof Map)) {
            throw new TemuApiException(fieldName + " 는 {amount, currency} 객체여야 합니다.");
        }
        Map<?, ?> priceMap = (Map<?, ?>) basePrice;
        Object amount = priceMap.get("amount");
        Object currency = priceMap.get("currency");
        if (amount == null || String.valueOf(amount).trim().isEmpty()) {
            throw new TemuApiException(fieldName + ".amount 가 필요합니다.");
        }
        if (currency == null || String.valueOf(currency).trim().isEmpty()) {
            throw new TemuApiException(fieldName + ".currency 가 필요합니다.");
        }
        String currencyText = String.valueOf(currency);
        // Either of the site's two currencies is accepted, even though the error text names only
        // the base currency. The amount is then bounded by the base-price limits.
        if (!currencyText.equals(site.getCurrencyBase()) && !currencyText.equals(site.getCurrencyRetail())) {
            throw new TemuApiException(fieldName + ".currency 는 사이트 통화("
                    + site.getCurrencyBase() + ")와 일치해야 합니다. 현재: " + currencyText);
        }
        validateMoneyAmount(site, amount, fieldName + ".amount", true);
    }

    private static void validateMoneyField(TemuSiteRegionCatalog.SiteProfile site, Object price, String fieldName, boolean basePrice) {
        if (price == null) {
            return;
        }
        // A map is reduced to its amount entry, and any other value is taken as the amount itself.
        // A map with no amount reaches validateMoneyAmount as null and fails on the text "null".
        if (price instanceof Map) {
            Map<?, ?> priceMap = (Map<?, ?>) price;
            validateMoneyAmount(site, priceMap.get("amount"), fieldName + ".amount", basePrice);
        } else {
            validateMoneyAmount(site, price, fieldName, basePrice);
        }
    }

    /**
     * Bounds and currency come from the base or the retail settings depending on the flag, and the
     * range check below is inclusive.
     */
    private static void validateMoneyAmount(TemuSiteRegionCatalog.SiteProfile site, Object amount, String fieldName, boolean basePrice) {
        double min = basePrice ? site.getBasePriceMin() : site.getRetailPriceMin();
        double max = basePrice ? site.getBasePriceMax() : site.getRetailPriceMax();
        String currency = basePrice ? site.getCurrencyBase() : site.getCurrencyRetail();
        String text = String.valueOf(amount);

        // Integer currencies need plain digits in the text form: "12000" passes, while "12000.5",
        // "-1" or a Double 12000.0 (text "12000.0") fail here before any parsing.
        if (site.isIntegerCurrency()) {
            if (!text.matches("^\\d+$")) {
                throw new TemuApiException(fieldName + " 는 " + currency + " 정수여야 합니다.");
            }
        }
        double v;
        try {
            // For a null amount the text is "null", which fails here with the not-a-number
            // message.
            v = Double.parseDouble(text);
        } catch (NumberFormatException ex) {
            throw new TemuApiException(fieldName + " 는 숫자여야 합니다. 현재: " + text);
        }
        if (v < min || v > max) {
            throw new TemuApiException(fieldName + " 범위는 [" + min + ", " + max + "] " + currency
                    + " 입니다. 현재: " + text);
        }
    }

    private static void validateQuantity(Object quantity, String fieldName) {
        if (quantity == null) {
            throw new TemuApiException(fieldName + " 가 필요합니다.");
        }
        int value;
        // Integers are used directly and anything else goes through its string form. So Long 5
        // passes, while Double 5.0 becomes "5.0" and is rejected as not an integer.
        if (quantity instanceof Integer) {
            value = (Integer) quantity;
        } else {
            try {
                value = Integer.parseInt(String.valueOf(quantity));
            } catch (NumberFormatException ex) {
                throw new TemuApiException(fieldName + " 는 정수여야 합니다.");
            }
        }
        if (value < MIN_QUANTITY || value > MAX_QUANTITY) {
            throw new TemuApiException(fieldName + " 범위는 [" + MIN_QUANTITY + ", " + MAX_QUANTITY + "] 입니다.");
        }
    }

    private static void validateOutSkuSn(Object value, String fieldName) {
        if (value == null) {
            return;
        }
        String text = String.valueOf(value);
        // Counts the UTF-16 chars of the string form, so a 101-character value fails and a value
        // that is not a string is measured by its text.
        if (text.length() > 100) {
            throw new TemuApiException(fieldName + " 길이는 100자 이하여야 합니다.");
        }
    }

    private static void forbidField(Map<String, Object> sku, String field, String prefix, String message) {
        if (sku.containsKey(field) && sku.get(field) != null) {
            throw new TemuApiException(prefix + "." + field + ": " + message);
        }
    }

    private static void requireField(Map<String, Object> sku, String field, String prefix) {
        if (!sku.containsKey(field) || sku.get(field) == null) {
            throw new TemuApiException(prefix + "." + field + " 가 필요합니다 (신규 SKU).");
        }
    }

    private static boolean hasSkuId(Map<String, Object> sku) {
        Object skuId = sku.get("skuId");
        return skuId != null && !String.valueOf(skuId).trim().isEmpty();
    }

    private static boolean isBlank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    /**
     * Sorting is by string, so "10" comes before "9"; the order only needs to be consistent
     * because the result is compared for equality in the duplicate check.
     */
    private static String specSignature(List<?> specIdList) {
        List<String> normalized = new ArrayList<String>();
        for (Object specId : specIdList) {
            normalized.add(String.valueOf(specId));
        }
        Collections.sort(normalized);
        StringBuilder builder = new StringBuilder();
        for (String item : normalized) {
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(item);
        }
        return builder.toString();
    }

    private static String normalizeSpecId(Object specId) {
        return String.valueOf(specId);
    }

    private static Set<Object> collectGoodsPropertySpecIds(Map<String, Object> params) {
        Set<Object> specIds = new HashSet<Object>();
        collectSpecIdsFromContainer(params.get("goodsProperty"), specIds);
        collectSpecIdsFromContainer(params.get("goodsProperties"), specIds);
        return specIds;
    }

    /**
     * Accepts either a list of property maps or a map whose goodsProperties entry is such a list;
     * any other shape contributes nothing.
     */
    private static void collectSpecIdsFromContainer(Object container, Set<Object> specIds) {
        if (container instanceof List) {
            for (Object item : (List<?>) container) {
                addSpecIdIfPresent(item, specIds);
            }
            return;
        }
        Map<String, Object> propertyMap = asMap(container);
        if (propertyMap == null) {
            return;
        }
        Object nested = propertyMap.get("goodsProperties");
        if (nested instanceof List) {
            for (Object item : (List<?>) nested) {
                addSpecIdIfPresent(item, specIds);
            }
        }
    }

    private static void addSpecIdIfPresent(Object item, Set<Object> specIds) {
        Map<String, Object> property = asMap(item);
        if (property != null && property.containsKey("specId") && property.get("specId") != null) {
            specIds.add(normalizeSpecId(property.get("specId")));
        }
    }

    /**
     * The cast does not check key types; the callers here only look up entries by string keys.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        if (value instanceof Map) {
            return (Map<String, Object>) value;
        }
        return null;
    }

    private static List<?> asList(Object value) {
        if (value instanceof List) {
            return (List<?>) value;
        }
        return null;
    }

    private static List<Map<String, Object>> asMapList(Object value) {
        if (!(value instanceof List)) {
            return null;
        }
        List<?> raw = (List<?>) value;
        List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
        for (Object item : raw) {
            Map<String, Object> map = asMap(item);
            if (map != null) {
                result.add(map);
            }
        }
        return result;
    }
}
