/*
 * Checks request maps for Brazil-site fulfillment and listing calls before they are sent, throwing
 * TemuApiException that names the first problem found. Each shipping check first requires a field
 * list from TemuBrazilSiteCatalog, then runs validatePackageMeasure, which requires the measure
 * fields and the weight and dimension units of the BR SiteProfile. Shipment creation applies the
 * item rules to every entry of sendRequestList, with the index in each message.
 * validateCostTemplateForListing acts only when the given site is Brazil.
 */
package qualevex.mllink.client.temu;

import java.util.List;
import java.util.Map;

import qualevex.mllink.config.temu.TemuBrazilSiteCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;
import qualevex.mllink.exception.TemuApiException;

/**
 * 브라질(BR) 사이트 fulfillment · 상품 등록 사전 검증.
 */
public final class TemuBrazilFulfillmentValidator {

    private TemuBrazilFulfillmentValidator() {
    }

    public static void validateShippingServices(Map<String, Object> params) {
        requireFields(params, TemuBrazilSiteCatalog.SHIPPING_SERVICES_FIELDS, "shippingservices");
        validatePackageMeasure(params, "shippingservices");
    }

    public static void validateShipmentCreate(Map<String, Object> params) {
        requireFields(params, TemuBrazilSiteCatalog.SHIPMENT_CREATE_FIELDS, "shipment.create");
        Object list = params.get("sendRequestList");
        // Type and emptiness are checked here, because a presence check alone accepts an empty
        // list, whose text is "[]".
        if (!(list instanceof List) || ((List<?>) list).isEmpty()) {
            throw new TemuApiException("BR shipment.create: sendRequestList 에 1건 이상 필요합니다.");
        }
        List<?> items = (List<?>) list;
        for (int i = 0; i < items.size(); i++) {
            String prefix = "shipment.create sendRequestList[" + i + "]";
            // Non-map entries fail before the unchecked cast below.
            if (!(items.get(i) instanceof Map)) {
                throw new TemuApiException("BR " + prefix + " 가 객체가 아닙니다.");
            }
            @SuppressWarnings("unchecked")
            Map<String, Object> item = (Map<String, Object>) items.get(i);
            requireFields(item, TemuBrazilSiteCatalog.SHIPMENT_CREATE_ITEM_FIELDS, prefix);
            validatePackageMeasure(item, prefix);
        }
    }

    public static void validateShipmentUpdate(Map<String, Object> params) {
        requireFields(params, TemuBrazilSiteCatalog.SHIPMENT_UPDATE_FIELDS, "shipment.update");
        validatePackageMeasure(params, "shipment.update");
    }

    /** BR 사이트 addGoods 는 getFreightTemplateList 의 costTemplateId 가 필요하다. 다른 사이트는 통과. */
    public static void validateCostTemplateForListing(TemuSiteRegionCatalog.SiteProfile site, Map<String, Object> params) {
        // A null site or any site code other than BR passes with no checks.
        if (site == null || !TemuBrazilSiteCatalog.isBrazilSite(site.getSiteCode())) {
            return;
        }
        Object promise = params.get("goodsServicePromise");
        // costTemplateId is looked up only inside a goodsServicePromise map; any other shape
        // counts as missing.
        Object costTemplateId = promise instanceof Map ? ((Map<?, ?>) promise).get("costTemplateId") : null;
        // The value is judged by its trimmed string form, so a blank string counts as missing
        // while 0 passes.
        if (costTemplateId == null || String.valueOf(costTemplateId).trim().isEmpty()) {
            throw new TemuApiException("BR 사이트 상품 등록에는 goodsServicePromise.costTemplateId 가 필요합니다. "
                    + "getFreightTemplateList 로 조회하세요.");
        }
    }

    private static void validatePackageMeasure(Map<String, Object> params, String prefix) {
        requireFields(params, TemuBrazilSiteCatalog.PACKAGE_MEASURE_FIELDS, prefix);
        // The expected units are taken from the BR SiteProfile in the site catalog, not from
        // constants here.
        TemuSiteRegionCatalog.SiteProfile br = TemuSiteRegionCatalog.findBySiteCode(TemuBrazilSiteCatalog.SITE_CODE).get();
        // The comparison is exact and case-sensitive on the value's string form, so a missing
        // weightUnit is compared as the text null.
        if (!br.getWeightUnit().equals(String.valueOf(params.get("weightUnit")))) {
            throw new TemuApiException("BR " + prefix + ": weightUnit 은 " + br.getWeightUnit()
                    + " 이어야 합니다. 현재: " + params.get("weightUnit"));
        }
        if (!br.getVolumeUnit().equals(String.valueOf(params.get("dimensionUnit")))) {
            throw new TemuApiException("BR " + prefix + ": dimensionUnit 은 " + br.getVolumeUnit()
                    + " 이어야 합니다. 현재: " + params.get("dimensionUnit"));
        }
    }

    /**
     * A null params map fails on the first listed field instead of throwing NullPointerException.
     * A value counts as missing when it is null or blank after trimming, so numbers and lists
     * always pass this check.
     */
    private static void requireFields(Map<String, Object> params, List<String> fields, String prefix) {
        for (String field : fields) {
            Object value = params == null ? null : params.get(field);
            if (value == null || String.valueOf(value).trim().isEmpty()) {
                throw new TemuApiException("BR " + prefix + ": " + field + " 가 필요합니다.");
            }
        }
    }
}
