/*
 * Builds a descriptive map of the Brazil-site flow. It has five ordered steps, each pairing a
 * local endpoint with its Temu type, plus notes on when the rules apply, the g/cm units, and the
 * validation and catalog endpoints. Field lists from TemuBrazilSiteCatalog are embedded through
 * their toString, so the text follows the catalog.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

import qualevex.mllink.config.temu.TemuBrazilSiteCatalog;

/**
 * 브라질(BR) 사이트 규칙 — fulfillment 사전 검증과 상품 등록 배송비 템플릿.
 */
public final class TemuBrazilSiteGuide {

    private TemuBrazilSiteGuide() {
    }

    /**
     * A new TemuGuideSteps is built on each call, so every caller gets a fresh map. The arguments
     * after the doc name are read as key, value pairs.
     */
    public static Map<String, Object> spec() {
        return new TemuGuideSteps()
                .add("배송비 템플릿 조회 (costTemplateId)", "POST /temu/api/v1/product/getFreightTemplateList",
                        "bg.freight.template.list.query")
                .add("상품 등록 — goodsServicePromise.costTemplateId 필수", "POST /temu/api/v1/product/addGoods",
                        "bg.local.goods.add")
                .add("배송 서비스 조회 — " + TemuBrazilSiteCatalog.SHIPPING_SERVICES_FIELDS + " + 무게·치수",
                        "POST /temu/api/v1/fulfillment/getShippingServices", "bg.logistics.shippingservices.get")
                .add("송장 생성 — " + TemuBrazilSiteCatalog.SHIPMENT_CREATE_FIELDS + ", 항목마다 "
                        + TemuBrazilSiteCatalog.SHIPMENT_CREATE_ITEM_FIELDS + " + 무게·치수",
                        "POST /temu/api/v1/fulfillment/createShipment", "bg.logistics.shipment.create")
                .add("송장 수정 — " + TemuBrazilSiteCatalog.SHIPMENT_UPDATE_FIELDS + " + 무게·치수",
                        "POST /temu/api/v1/fulfillment/updateShipment", "bg.logistics.shipment.update")
                .guide("Brazil site",
                        "appliesWhen", "설정 사이트가 BR 이거나 요청 regionId 가 " + TemuBrazilSiteCatalog.brazilRegionId(),
                        "units", "weightUnit=g, dimensionUnit=cm (" + TemuBrazilSiteCatalog.PACKAGE_MEASURE_FIELDS + " 필수)",
                        "validateEndpoint", "POST /temu/api/v1/fulfillment/validateBrazilFulfillment?operation=services|create|update&siteCode=BR",
                        "catalogEndpoint", "GET /temu/api/v1/fulfillment/brazilSiteCatalog");
    }
}
