/*
 * Sends fulfillment and logistics calls through TemuApiService; each public method fixes the API
 * type string and passes the caller's parameter map along. The shipping-service, shipment-create
 * and shipment-update calls first run Brazil-specific checks when the configured site or the
 * request's regionId indicates Brazil, and a failing check throws before anything is sent.
 * validateBrazilFulfillment runs the same checks without sending anything, optionally against
 * another site code. The unshipped-package call rewrites its paging keys in the caller's map
 * before sending.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.client.temu.TemuBrazilFulfillmentValidator;
import qualevex.mllink.config.temu.TemuBrazilSiteCatalog;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

/**
 * Temu Fulfillment(아웃바운드) Open API 호출 서비스.
 *
 * <p>아래 상수가 요청의 {@code type} 값이다.</p>
 */
@Service
@RequiredArgsConstructor
public class TemuFulfillmentService {

    /**
     * The confirm call already uses the v2 type, which is the migration that TemuGatewayErrorCode
     * suggests for API_VERSION_UPGRADED.
     */
    private static final String SHIPMENT_CONFIRM = "bg.logistics.shipment.v2.confirm";
    private static final String LOGISTICS_COMPANIES = "bg.logistics.companies.get";
    private static final String SHIPPING_SERVICES = "bg.logistics.shippingservices.get";
    private static final String WAREHOUSE_LIST = "bg.logistics.warehouse.list.get";
    private static final String SHIPMENT_CREATE = "bg.logistics.shipment.create";
    private static final String SHIPMENT_UPDATE = "bg.logistics.shipment.update";
    private static final String SHIPMENT_RESULT = "bg.logistics.shipment.result.get";
    private static final String SHIPMENT_DOCUMENT = "bg.logistics.shipment.document.get";
    private static final String SHIPMENT_GET = "bg.logistics.shipment.get";
    private static final String SHIPMENT_GET_V2 = "bg.logistics.shipment.v2.get";
    private static final String UNSHIPPED_PACKAGE = "bg.order.unshipped.package.get";
    private static final String SHIPPED_PACKAGE_CONFIRM = "bg.logistics.shipped.package.confirm";

    private final TemuApiService temuApiService;
    /**
     * Supplies the configured region and site code, which are used whenever no site override is
     * given.
     */
    private final TemuProperties temuProperties;

    public JsonNode confirmShipment(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, SHIPMENT_CONFIRM, params);
    }

    public JsonNode getLogisticsCompanies(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, LOGISTICS_COMPANIES, params);
    }

    public JsonNode getShippingServices(String userId, Map<String, Object> params) throws IOException {
        // A null override makes the check use the configured site profile. Any exception from the
        // validator stops the call before a token or permit is used.
        applyBrazilValidationIfNeeded("services", params, null);
        return temuApiService.invoke(userId, SHIPPING_SERVICES, params);
    }

    public JsonNode getWarehouseList(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, WAREHOUSE_LIST, params);
    }

    public JsonNode createShipment(String userId, Map<String, Object> params) throws IOException {
        applyBrazilValidationIfNeeded("create", params, null);
        return temuApiService.invoke(userId, SHIPMENT_CREATE, params);
    }

    public JsonNode updateShipment(String userId, Map<String, Object> params) throws IOException {
        applyBrazilValidationIfNeeded("update", params, null);
        return temuApiService.invoke(userId, SHIPMENT_UPDATE, params);
    }

    public JsonNode getShipmentResult(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, SHIPMENT_RESULT, params);
    }

    public JsonNode getShippingLabel(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, SHIPMENT_DOCUMENT, params);
    }

    /** 배송 정보 조회 (V2) — bg.logistics.shipment.v2.get. */
    public JsonNode getShipmentInfo(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, SHIPMENT_GET_V2, params);
    }

    /** 배송 정보 조회 (V1) — bg.logistics.shipment.get. */
    public JsonNode getShipmentInfoLegacy(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, SHIPMENT_GET, params);
    }

    /**
     * 미출고 패키지 목록 — bg.order.unshipped.package.get.
     * pageNo는 pageNumber로 옮기고, pageNumber, pageSize 기본값을 채운다.
     */
    public JsonNode getShipLaterPackages(String userId, Map<String, Object> params) throws IOException {
        applyPageNumberDefaults(params);
        return temuApiService.invoke(userId, UNSHIPPED_PACKAGE, params);
    }

    public JsonNode confirmShipLaterPackagesShipped(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, SHIPPED_PACKAGE_CONFIRM, params);
    }

    /**
     * 브라질(BR) 사이트의 shippingservices / shipment.create / shipment.update 요청을 전송 없이 사전 검증한다.
     */
    public Map<String, Object> validateBrazilFulfillment(
            Map<String, Object> params,
            String operation,
            String siteCodeOverride) {
        // The resolved site is passed explicitly, so the override rather than the configured site
        // decides whether the Brazil rules apply.
        TemuSiteRegionCatalog.SiteProfile site = resolveSite(siteCodeOverride);
        applyBrazilValidationIfNeeded(operation, params, site);
        Map<String, Object> result = new LinkedHashMap<>();
        // This map is built only after validation returns; failures propagate as exceptions, so
        // valid is never false here. When neither the site nor the regionId is Brazilian, nothing
        // is checked and valid is still true.
        result.put("valid", true);
        result.put("operation", operation);
        result.put("siteCode", site.getSiteCode());
        result.put("message", "Brazil fulfillment 사전 검증 통과");
        return result;
    }

    private void applyBrazilValidationIfNeeded(
            String operation,
            Map<String, Object> params,
            TemuSiteRegionCatalog.SiteProfile siteOverride) {
        TemuSiteRegionCatalog.SiteProfile site = siteOverride != null
                ? siteOverride
                : activeSiteProfile();
        // Either condition triggers the checks, so a non-Brazil site still validates a request
        // whose regionId the catalog marks as Brazil. When neither holds, the method returns
        // before it examines operation, so an unknown operation is rejected only on the Brazil
        // path.
        if (!TemuBrazilSiteCatalog.isBrazilSite(site.getSiteCode())
                && !TemuBrazilSiteCatalog.isBrazilRegionId(params.get("regionId"))) {
            return;
        }
        // Operation names match case-insensitively, so "Create" and "create" choose the same
        // validator.
        if ("services".equalsIgnoreCase(operation)) {
            TemuBrazilFulfillmentValidator.validateShippingServices(params);
        } else if ("create".equalsIgnoreCase(operation)) {
            TemuBrazilFulfillmentValidator.validateShipmentCreate(params);
        } else if ("update".equalsIgnoreCase(operation)) {
            TemuBrazilFulfillmentValidator.validateShipmentUpdate(params);
        } else {
            throw new IllegalArgumentException(
                    "operation 은 services, create, update 중 하나여야 합니다.");
        }
    }

    private TemuSiteRegionCatalog.SiteProfile activeSiteProfile() {
        return TemuSiteRegionCatalog.resolveProfile(
                temuProperties.getRegion(),
                temuProperties.getSiteCode());
    }

    private TemuSiteRegionCatalog.SiteProfile resolveSite(String siteCodeOverride) {
        // A blank override such as "  " counts as absent. A non-blank override is resolved with a
        // null region, so only the site code is passed to the catalog.
        if (siteCodeOverride != null && !siteCodeOverride.trim().isEmpty()) {
            return TemuSiteRegionCatalog.resolveProfile(null, siteCodeOverride);
        }
        return activeSiteProfile();
    }

    private void applyPageNumberDefaults(Map<String, Object> params) {
        // Mutates the caller's map, which must therefore be mutable. {pageNo:3} becomes
        // {pageNumber:3, pageSize:20}, and {} becomes {pageNumber:1, pageSize:20}. {pageNumber:2,
        // pageNo:5} keeps both keys unchanged because pageNumber takes precedence. Because the
        // test is containsKey, a key present with a null value counts as set and is not defaulted.
        if (!params.containsKey("pageNumber") && params.containsKey("pageNo")) {
            params.put("pageNumber", params.remove("pageNo"));
        }
        if (!params.containsKey("pageNumber")) {
            params.put("pageNumber", 1);
        }
        if (!params.containsKey("pageSize")) {
            params.put("pageSize", 20);
        }
    }
}
