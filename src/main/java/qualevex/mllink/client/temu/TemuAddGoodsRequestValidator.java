/*
 * Checks an addGoods parameter map against a site profile before the API call and throws
 * TemuApiException on the first rule broken. It checks goodsBasic first (the US import designation
 * and the outGoodsSn length). Then, for each map in skuList, it checks the identifier length, the
 * dimensions, the prices, the image count and the spec IDs. After that it delegates the
 * second-hand and Brazil cost-template checks. A field that is absent or null is skipped. The spec
 * IDs declared in goodsProperty/goodsProperties are gathered once and bound every SKU's
 * specIdList.
 */
package qualevex.mllink.client.temu;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import qualevex.mllink.config.temu.TemuSecondHandCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;
import qualevex.mllink.exception.TemuApiException;

/**
 * Temu addGoods 요청 파람 사전 검증 (API 호출 전).
 */
public final class TemuAddGoodsRequestValidator {

	/**
	 * Digits with an optional single decimal digit: "20" and "20.0" match, while "20.05", ".5" and
	 * "-1" do not.
	 */
	private static final Pattern ONE_DECIMAL_PATTERN = Pattern.compile("^\\d+(\\.\\d)?$");

	/**
	 * Unsigned whole numbers only, with no sign or decimal point.
	 */
	private static final Pattern INTEGER_PATTERN = Pattern.compile("^\\d+$");

	private TemuAddGoodsRequestValidator() {
	}

	/** 한국(KR) 사이트 프로파일로 검증. */
	public static void validate(Map<String, Object> params) {
		validate(TemuSiteRegionCatalog.resolveProfile("KR", null), params);
	}

	/**
	 * @param site 대상 판매지역 프로파일 (무게·가격 단위 등)
	 */
	public static void validate(TemuSiteRegionCatalog.SiteProfile site, Map<String, Object> params) {
		// A null or empty map passes without any check, including the delegated second-hand and
		// Brazil checks.
		if (params == null || params.isEmpty()) {
			return;
		}

		Map<String, Object> goodsBasic = asMap(params.get("goodsBasic"));
		if (goodsBasic != null) {
			validateImportDesignation(goodsBasic, site);
			validateOutGoodsSn(goodsBasic);
		}

		// Gathered before the SKU loop because every SKU's specIdList is checked against this same
		// set.
		Set<Object> goodsPropertySpecIds = collectGoodsPropertySpecIds(params);
		// asMapList drops entries that are not maps, so i counts only map SKUs. If non-map items
		// come before a SKU, the index in an error message differs from its raw list position.
		List<Map<String, Object>> skuList = asMapList(params.get("skuList"));
		if (skuList != null) {
			for (int i = 0; i < skuList.size(); i++) {
				validateSku(skuList.get(i), i, goodsPropertySpecIds, site);
			}
		}
		// The delegated checks run only after every local check has passed.
		TemuSecondHandCatalog.validateAddGoodsParams(params);
		TemuBrazilFulfillmentValidator.validateCostTemplateForListing(site, params);
	}

	/** US: importDesignation 은 허용값과 대소문자·공백까지 정확히 일치해야 함 */
	private static void validateImportDesignation(Map<String, Object> goodsBasic, TemuSiteRegionCatalog.SiteProfile site) {
		// Applies only to the US site and only when the key is present, and a null value is
		// skipped just below.
		if (!"US".equals(site.getSiteCode()) || !goodsBasic.containsKey("importDesignation")) {
			return;
		}
		Object value = goodsBasic.get("importDesignation");
		if (value == null) {
			return;
		}
		// A non-string value is compared by its text form, which must match an allowed value
		// exactly.
		String designation = String.valueOf(value);
		if (!TemuProductPublishIssuesGuide.VALID_IMPORT_DESIGNATIONS.contains(designation)) {
			throw new TemuApiException("importDesignation 값이 올바르지 않습니다: \""
					+ designation + "\". 허용값(대소문자·공백 정확히 일치): "
					+ TemuProductPublishIssuesGuide.VALID_IMPORT_DESIGNATIONS);
		}
	}

	/** goodsBasic.outGoodsSn — 최대 100자 */
	private static void validateOutGoodsSn(Map<String, Object> goodsBasic) {
		validateMaxLength(goodsBasic.get("outGoodsSn"), "outGoodsSn", 100);
	}

	private static void validateSku(Map<String, Object> sku, int index,
			Set<Object> goodsPropertySpecIds, TemuSiteRegionCatalog.SiteProfile site) {
		// Checks run in this order, and the first failing field ends validation for the whole
		// request.
		validateMaxLength(sku.get("outSkuSn"), "skuList[" + index + "].outSkuSn",
				100);
		validateMeasurement(sku.get("weight"), "skuList[" + index + "].weight",
				site.getWeightMin(), site.getWeightMax(), site.getWeightUnit());
		validateMeasurement(sku.get("length"), "skuList[" + index + "].length",
				site.getVolumeMin(), site.getVolumeMax(), site.getVolumeUnit());
		validateMeasurement(sku.get("width"), "skuList[" + index + "].width",
				site.getVolumeMin(), site.getVolumeMax(), site.getVolumeUnit());
		validateMeasurement(sku.get("height"), "skuList[" + index + "].height",
				site.getVolumeMin(), site.getVolumeMax(), site.getVolumeUnit());
		validatePrice(sku.get("basePrice"), "skuList[" + index + "].basePrice",
				site.getBasePriceMin(), site.getBasePriceMax(), site.isIntegerCurrency(), site.getCurrencyBase());
		validatePrice(sku.get("listPrice"), "skuList[" + index + "].listPrice",
				site.getRetailPriceMin(), site.getRetailPriceMax(), site.isIntegerCurrency(), site.getCurrencyRetail());
		validateSkuImages(sku, index);
		validateSpecIdList(sku, index, goodsPropertySpecIds);
	}

	private static void validateMaxLength(Object value, String fieldName, int maxLength) {
		if (value == null) {
			return;
		}
		String text = String.valueOf(value);
		// Length counts UTF-16 chars, so a 101-char outSkuSn fails while a 100-char one passes.
		if (text.length() > maxLength) {
			throw new TemuApiException(fieldName + " 길이는 " + maxLength
					+ "자 이하여야 합니다. 현재: " + text.length());
		}
	}

	private static void validateMeasurement(Object value, String fieldName, double min, double max, String unit) {
		if (value == null) {
			return;
		}
		// Integer and Long get a dedicated message; any other non-string, such as a Double, is
		// rejected by the next check with its class name.
		if (value instanceof Integer || value instanceof Long) {
			throw new TemuApiException(fieldName + "는 String 타입이어야 합니다. Integer/Long 사용 금지. 예: \"20.0\"");
		}
		if (!(value instanceof String)) {
			throw new TemuApiException(fieldName + "는 String 타입이어야 합니다. 현재: " + value.getClass().getSimpleName());
		}
		String text = (String) value;
		// An empty string is treated like an absent value and skips the format and range checks.
		if (text.isEmpty()) {
			return;
		}
		if (!ONE_DECIMAL_PATTERN.matcher(text).matches()) {
			throw new TemuApiException(fieldName + " 형식이 올바르지 않습니다: \"" + text + "\". 소수 1자리 String 형식이어야 합니다.");
		}
		// For example, "20.0" parses to 20.0 and must lie within the profile's inclusive [min,
		// max].
		double parsed = Double.parseDouble(text);
		if (parsed < min || parsed > max) {
			throw new TemuApiException(fieldName + " 범위는 [" + min + ", " + max + "] " + unit + " 입니다. 현재: " + text);
		}
	}

	private static void validatePrice(Object value, String fieldName, double min, double max,
			boolean integerCurrency, String currency) {
		if (value == null) {
			return;
		}
		// Unlike measurements, any type is accepted through its text form. Integer 15000 becomes
		// "15000" and passes an integer-currency site, while Double 15000.0 becomes "15000.0" and
		// fails it.
		String text = String.valueOf(value);
		if (integerCurrency) {
			if (!INTEGER_PATTERN.matcher(text).matches()) {
				throw new TemuApiException(fieldName + "는 " + currency + " 정수여야 합니다. 예: \"15000\"");
			}
		} else if (!ONE_DECIMAL_PATTERN.matcher(text).matches()
				&& !Pattern.compile("^\\d+\\.\\d{1,2}$").matcher(text).matches()) {
			throw new TemuApiException(fieldName + "는 " + currency + " 소수 2자리 이하 String이어야 합니다.");
		}
		double parsed = Double.parseDouble(text);
		if (parsed < min || parsed > max) {
			throw new TemuApiException(fieldName + " 범위는 [" + min + ", " + max + "] " + currency + " 입니다. 현재: " + text);
		}
	}

	private static void validateSkuImages(Map<String, Object> sku, int index) {
		// A missing or non-list images value is skipped. Nulls are ignored and duplicates count
		// once, so ["a","a","b"] gives 2 distinct and fails.
		if (!sku.containsKey("images")) {
			return;
		}
		Object imagesObj = sku.get("images");
		if (!(imagesObj instanceof List)) {
			return;
		}
		List<?> images = (List<?>) imagesObj;
		Set<String> distinct = new HashSet<>();
		for (Object image : images) {
			if (image != null) {
				distinct.add(String.valueOf(image));
			}
		}
		if (distinct.size() < 3) {
			throw new TemuApiException("skuList[" + index + "].images 에 서로 다른 URL이 최소 3개 필요합니다. 현재 distinct: " + distinct.size());
		}
	}

	private static void validateSpecIdList(Map<String, Object> sku, int index, Set<Object> goodsPropertySpecIds) {
		if (!sku.containsKey("specIdList")) {
			return;
		}
		Object specIdListObj = sku.get("specIdList");
		if (!(specIdListObj instanceof List)) {
			return;
		}
		List<?> specIdList = (List<?>) specIdListObj;
		// When present as a list, specIdList must hold one or two entries.
		if (specIdList.isEmpty()) {
			throw new TemuApiException("skuList[" + index + "].specIdList 는 최소 1개의 specId가 필요합니다.");
		}
		if (specIdList.size() > 2) {
			throw new TemuApiException("skuList[" + index + "].specIdList 는 최대 2개까지 가능합니다.");
		}
		// With no spec IDs declared in the goods properties, membership is not enforced.
		if (goodsPropertySpecIds.isEmpty()) {
			return;
		}
		for (Object specId : specIdList) {
			// The match works one way: a numeric 101 in the SKU matches "101" in the properties,
			// but a "101" in the SKU does not match a numeric 101.
			if (!goodsPropertySpecIds.contains(specId)
					&& !goodsPropertySpecIds.contains(String.valueOf(specId))) {
				throw new TemuApiException("skuList[" + index + "].specIdList 의 specId=" + specId
						+ " 가 goodsProperties 에 없습니다. template.get 의 specId를 goodsProperties에도 입력하세요.");
			}
		}
	}

	private static Set<Object> collectGoodsPropertySpecIds(Map<String, Object> params) {
		Set<Object> specIds = new HashSet<>();
		collectSpecIdsFromContainer(params.get("goodsProperty"), specIds);
		collectSpecIdsFromContainer(params.get("goodsProperties"), specIds);
		return specIds;
	}

	/**
	 * Accepts either a list of property maps or a map whose "goodsProperties" entry is such a
	 * list. Any other shape contributes nothing.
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
		// Items with a missing or null specId are skipped, so they never satisfy a SKU's spec
		// reference.
		if (property != null && property.containsKey("specId") && property.get("specId") != null) {
			specIds.add(property.get("specId"));
		}
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> asMap(Object value) {
		if (value instanceof Map) {
			return (Map<String, Object>) value;
		}
		return null;
	}

	/**
	 * Returns null when the value is not a list, which makes the caller skip SKU checks. Otherwise
	 * it keeps only the map entries.
	 */
	private static List<Map<String, Object>> asMapList(Object value) {
		if (!(value instanceof List)) {
			return null;
		}
		List<?> raw = (List<?>) value;
		List<Map<String, Object>> result = new ArrayList<>();
		for (Object item : raw) {
			Map<String, Object> map = asMap(item);
			if (map != null) {
				result.add(map);
			}
		}
		return result;
	}
}
