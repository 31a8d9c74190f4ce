/*
 * Assembles a fixed, insertion-ordered description of how order APIs are keyed by regionId while
 * product APIs are keyed by siteId, returned as nested maps and lists ready for serializing.
 * spec() is the single entry point: it combines fixed text and a hard-coded mapping table with
 * seller-center data and seller-availability lists read from TemuSiteRegionModelCatalog on every
 * call. Nothing is cached, so each call builds new collections.
 */
package qualevex.mllink.client.temu;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.config.temu.TemuSiteRegionModelCatalog;

/**
 * Model Site and Region — 주문용 regionId vs 상품용 siteId 매핑.
 */
public final class TemuSiteRegionModelGuide {

    /**
     * Holds static members only; the private constructor blocks instantiation.
     */
    private TemuSiteRegionModelGuide() {
    }

    /** 문서 스냅샷. */
    public static Map<String, Object> spec() {
        // LinkedHashMap keeps keys in insertion order, so serialized output lists them in the
        // order they are put here.
        Map<String, Object> guide = new LinkedHashMap<>();
        guide.put("docVersion", "Model Site and Region 2025-08-06");
        guide.put("overview", overview());
        // Only the sellerCenters entry of the catalog's own spec map is copied in, and it is read
        // again each time spec() runs.
        guide.put("sellerCenters", TemuSiteRegionModelCatalog.spec().get("sellerCenters"));
        guide.put("keyMappings", keyMappings());
        guide.put("usageInMlink", usageInMlink());
        guide.put("catalogEndpoint", "GET /temu/api/v1/order/siteRegionModel");
        guide.put("semiSellerAvailable", TemuSiteRegionModelCatalog.listSemiSellerAvailable());
        guide.put("localSellerAvailable", TemuSiteRegionModelCatalog.listLocalSellerAvailable());
        return guide;
    }

    /** 문서 개요 — site와 region의 역할. */
    private static String overview() {
        return "site와 region은 주문 이행(fulfillment) 전 과정의 핵심 개념입니다. 사이트·region마다 물류사·fulfillment 방법이 다를 수 있으며, 주문 API는 regionId, 상품 API는 siteId를 사용합니다.";
    }

    /** 주요 regionId ↔ siteId 매핑 (문서 스냅샷). */
    private static List<Map<String, Object>> keyMappings() {
        List<Map<String, Object>> list = new ArrayList<>();
        // Each row pairs a regionId (first number) with a siteId (second). A null availability
        // flag, as in the KR and VN rows, is stored as a null value rather than left out.
        list.add(mapping("KR", 185, 119, "GLOBAL", true, null));
        list.add(mapping("US", 211, 100, "US", true, true));
        list.add(mapping("JP", 100, 118, "GLOBAL", true, true));
        list.add(mapping("UK", 210, 102, "EU", true, true));
        list.add(mapping("DE", 76, 105, "EU", true, true));
        list.add(mapping("VN", 217, 187, "GLOBAL", true, null));
        return list;
    }

    private static Map<String, Object> mapping(String abbr, int regionId, int siteId, String deployment,
                                               Object semi, Object local) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("regionAbbr", abbr);
        map.put("regionId", regionId);
        map.put("siteId", siteId);
        map.put("dataDeploymentArea", deployment);
        // The availability flags are typed Object so that callers can pass null as well as
        // Boolean.
        map.put("semiSellerAvailable", semi);
        map.put("localSellerAvailable", local);
        return map;
    }

    /** M-Link에서 site/region 사용 규칙 요약. */
    private static List<Map<String, Object>> usageInMlink() {
        List<Map<String, Object>> steps = new ArrayList<>();
        steps.add(usage(1, "상품 등록·가격·재고", "siteId 또는 siteCode(KR/US 등) — TemuSiteRegionCatalog 통화·부피 규칙", "POST /temu/api/v1/product/*"));
        steps.add(usage(2, "주문 조회·배송", "regionId — getOrderList 등 주문 API", "POST /temu/api/v1/order/getOrderList"));
        steps.add(usage(3, "regionId ↔ siteId 변환", "siteRegionModel 카탈로그에서 regionAbbr로 조회", "GET /temu/api/v1/order/siteRegionModel"));
        steps.add(usage(4, "SEMI vs LOCAL 셀러", "agentseller.temu.com vs seller.temu.com — 등록 지역에 따라 Seller Center URL 상이", null));
        return steps;
    }

    private static Map<String, Object> usage(int order, String title, String detail, String endpoint) {
        Map<String, Object> step = new LinkedHashMap<>();
        step.put("order", order);
        step.put("title", title);
        step.put("detail", detail);
        // A null endpoint leaves the key out entirely, so the fourth step has no endpoint entry at
        // all.
        if (endpoint != null) step.put("endpoint", endpoint);
        return step;
    }
}
