/*
 * Groups the fixed facts for the Brazil site: its code, the required field lists for shipping and
 * shipment requests, and helpers that recognize the site code or its region id. The region id is
 * not stored here but read from TemuSiteRegionModelCatalog's BR row. spec combines these with the
 * site profile from TemuSiteRegionCatalog.
 */
package qualevex.mllink.config.temu;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * 브라질(BR) 사이트 — fulfillment 요청 필수 필드.
 */
public final class TemuBrazilSiteCatalog {

    public static final String SITE_CODE = "BR";

    /** 무게·치수 필드 (단위는 BR 사이트의 g / cm). */
    public static final List<String> PACKAGE_MEASURE_FIELDS = Collections.unmodifiableList(
            Arrays.asList("weight", "weightUnit", "length", "width", "height", "dimensionUnit"));

    public static final List<String> SHIPPING_SERVICES_FIELDS = Collections.unmodifiableList(
            Arrays.asList("warehouseId", "orderSnList"));

    public static final List<String> SHIPMENT_CREATE_FIELDS = Collections.unmodifiableList(
            Arrays.asList("sendType", "sendRequestList"));

    /** sendRequestList 각 항목 필수 (무게·치수 포함). */
    public static final List<String> SHIPMENT_CREATE_ITEM_FIELDS = Collections.unmodifiableList(
            Arrays.asList("warehouseId", "channelId"));

    public static final List<String> SHIPMENT_UPDATE_FIELDS = Collections.unmodifiableList(
            Arrays.asList("packageSn", "channelId"));

    private TemuBrazilSiteCatalog() {
    }

    public static boolean isBrazilSite(String siteCode) {
        // The check trims and ignores case, so " br " matches.
        return siteCode != null && SITE_CODE.equalsIgnoreCase(siteCode.trim());
    }

    /** 숫자 또는 숫자 문자열이 BR regionId 와 같으면 true. */
    public static boolean isBrazilRegionId(Object regionId) {
        if (regionId instanceof Number) {
            // Numbers compare by long value, so an int 30, a long 30L and a short 30 all match the
            // BR id of 30 in the model table.
            return ((Number) regionId).longValue() == brazilRegionId();
        }
        // Other values compare as trimmed text: "30" and " 30 " match, while "030" does not.
        return regionId != null && String.valueOf(brazilRegionId()).equals(String.valueOf(regionId).trim());
    }

    public static int brazilRegionId() {
        // findRow throws IllegalArgumentException if the model table has no BR row. The cast
        // relies on row() storing regionId as a boxed int.
        return (Integer) TemuSiteRegionModelCatalog.findRow(SITE_CODE).get("regionId");
    }

    public static Map<String, Object> spec() {
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("siteCode", SITE_CODE);
        spec.put("regionId", brazilRegionId());
        // Null when the site catalog has no BR profile.
        spec.put("site", TemuSiteRegionCatalog.findBySiteCode(SITE_CODE).map(TemuSiteRegionCatalog.SiteProfile::toMap)
                .orElse(null));
        spec.put("packageMeasureFields", PACKAGE_MEASURE_FIELDS);
        spec.put("shippingServicesFields", SHIPPING_SERVICES_FIELDS);
        spec.put("shipmentCreateFields", SHIPMENT_CREATE_FIELDS);
        spec.put("shipmentCreateItemFields", SHIPMENT_CREATE_ITEM_FIELDS);
        spec.put("shipmentUpdateFields", SHIPMENT_UPDATE_FIELDS);
        spec.put("listingFields", Collections.singletonList("goodsServicePromise.costTemplateId"));
        return spec;
    }
}
