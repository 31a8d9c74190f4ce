/*
 * Keeps one endpoint profile per gateway region, built once in a static block in GLOBAL, US, EU
 * order. Each profile's site list comes from TemuSiteRegionCatalog by matching its siteRegion
 * code. Lookups normalize region names, so several aliases reach the same profile.
 * TemuOrderRegionCatalog uses recommendedGatewayUrl to map a deployment area to a gateway.
 */
package qualevex.mllink.config.temu;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Temu 게이트웨이 지역(GLOBAL / US / EU)별 엔드포인트 프로파일.
 */
public final class TemuEndpointCatalog {

    /**
     * Written only during class initialization; its insertion order is the order availableGateways
     * returns.
     */
    private static final Map<String, EndpointProfile> PROFILES = new LinkedHashMap<>();

    static {
        add("GLOBAL", "GLO", "https://openapi-b-global.temu.com/openapi/router",
                "https://kr.seller.temu.com/open-platform/client-manage");
        add("US", "US", "https://openapi-b-us.temu.com/openapi/router",
                "https://seller.temu.com/open-platform/client-manage");
        add("EU", "EU", "https://openapi-b-eu.temu.com/openapi/router",
                "https://seller.temu.com/open-platform/client-manage");
    }

    private TemuEndpointCatalog() {
    }

    /**
     * Site codes are collected by an exact, case-sensitive match on siteRegion, so GLOBAL collects
     * the sites tagged "GLO". The authorize URL is the client-manage URL plus "/authorization".
     */
    private static void add(String region, String siteRegion, String gatewayUrl, String clientManageUrl) {
        List<String> sites = new ArrayList<>();
        for (Map<String, Object> site : TemuSiteRegionCatalog.allSitesSpec()) {
            if (siteRegion.equals(site.get("siteRegion"))) {
                sites.add(String.valueOf(site.get("siteCode")));
            }
        }
        PROFILES.put(region, new EndpointProfile(region, gatewayUrl, Collections.unmodifiableList(sites),
                clientManageUrl + "/authorization", clientManageUrl));
    }

    /** 대소문자 무시. KR, GLO 는 GLOBAL. */
    public static Optional<EndpointProfile> findProfile(String region) {
        if (region == null) {
            return Optional.empty();
        }
        // Example: " kr " becomes "KR" and then GLOBAL, and "eu" gives EU. "JP" gives empty
        // because no profile is keyed by it.
        String key = region.trim().toUpperCase();
        if ("KR".equals(key) || "GLO".equals(key)) {
            key = "GLOBAL";
        }
        return Optional.ofNullable(PROFILES.get(key));
    }

    /** 알 수 없는 지역이면 GLOBAL 게이트웨이. */
    public static String recommendedGatewayUrl(String region) {
        // Null, blank and unknown regions all fall back to the GLOBAL gateway.
        return findProfile(region).orElse(PROFILES.get("GLOBAL")).getGatewayUrl();
    }

    public static Map<String, String> availableGateways() {
        // A fresh map on each call, from region to gateway URL, in GLOBAL, US, EU order.
        Map<String, String> map = new LinkedHashMap<>();
        for (EndpointProfile profile : PROFILES.values()) {
            map.put(profile.getRegion(), profile.getGatewayUrl());
        }
        return map;
    }

    /**
     * Immutable value for one region; its constructor is package-private, so only this catalog
     * creates profiles.
     */
    public static final class EndpointProfile {
        private final String region;
        private final String gatewayUrl;
        private final List<String> sites;
        private final String sellerAuthorizeUrl;
        private final String sellerClientManageUrl;

        EndpointProfile(String region, String gatewayUrl, List<String> sites,
                        String sellerAuthorizeUrl, String sellerClientManageUrl) {
            this.region = region;
            this.gatewayUrl = gatewayUrl;
            this.sites = sites;
            this.sellerAuthorizeUrl = sellerAuthorizeUrl;
            this.sellerClientManageUrl = sellerClientManageUrl;
        }

        public String getRegion() {
            return region;
        }

        public String getGatewayUrl() {
            return gatewayUrl;
        }

        public List<String> getSites() {
            return sites;
        }

        public String getSellerAuthorizeUrl() {
            return sellerAuthorizeUrl;
        }

        public String getSellerClientManageUrl() {
            return sellerClientManageUrl;
        }
    }
}
