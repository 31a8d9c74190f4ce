/*
 * Maps each order-API regionId to its abbreviation, siteId and gateway. It walks
 * TemuSiteRegionModelCatalog's rows in order and resolves each row's deployment area through
 * TemuEndpointCatalog.
 */
package qualevex.mllink.config.temu;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 주문 API regionId → 지역·게이트웨이.
 */
public final class TemuOrderRegionCatalog {

    private TemuOrderRegionCatalog() {
    }

    public static Map<String, Object> spec() {
        Map<String, Object> regions = new LinkedHashMap<>();
        for (Map<String, Object> row : TemuSiteRegionModelCatalog.rows()) {
            String deployment = String.valueOf(row.get("dataDeploymentArea"));
            Map<String, Object> region = new LinkedHashMap<>();
            region.put("regionAbbr", row.get("regionAbbr"));
            region.put("siteId", row.get("siteId"));
            region.put("gatewayRegion", deployment);
            // Example: the BR row (regionId 30, area GLOBAL) is keyed "30" and gets the GLOBAL
            // gateway URL; UK, with area EU, gets the EU one.
            region.put("gatewayUrl", TemuEndpointCatalog.recommendedGatewayUrl(deployment));
            regions.put(String.valueOf(row.get("regionId")), region);
        }
        Map<String, Object> spec = new LinkedHashMap<>();
        spec.put("regions", regions);
        spec.put("note", "주문 API는 regionId, 상품 API는 siteId 를 사용합니다.");
        return spec;
    }
}
