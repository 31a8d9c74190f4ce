/*
 * Describes the order, after-sales and cancellation endpoints as fourteen ordered steps. Default
 * time windows and paging rules are attached under defaults, and the region catalog endpoint is
 * added as an extra entry. The map only documents behaviour; nothing here applies the defaults.
 */
package qualevex.mllink.client.temu;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 주문 · 애프터서비스 · 취소 흐름 (TemuOrderService).
 */
public final class TemuOrderManagementGuide {

    private TemuOrderManagementGuide() {
    }

    public static Map<String, Object> spec() {
        // Lookback and paging defaults stored as text in output order; no settings are read here.
        Map<String, Object> lookback = new LinkedHashMap<>();
        lookback.put("getOrderList", "updateAtStart/updateAtEnd 없으면 최근 7일 (epoch seconds)");
        lookback.put("getAfterSalesList", "updateAtStart/updateAtEnd 없으면 최근 90일");
        lookback.put("paging", "pageNo 기본 1, pageSize 기본 20 (최대 100), 취소 목록은 10 (최대 200)");
        // getOrderEnrichment has no Temu type, so its step has no temuType key; every other step
        // names exactly one Temu type.
        return new TemuGuideSteps()
                .add("주문 목록", "POST /temu/api/v1/order/getOrderList", "bg.order.list.v2.get")
                .add("주문 상세", "POST /temu/api/v1/order/getOrderDetail", "bg.order.detail.v2.get")
                .add("배송지 정보", "POST /temu/api/v1/order/getOrderShippingInfo", "bg.order.shippinginfo.v2.get")
                .add("배송지 복호화", "POST /temu/api/v1/order/getDecryptShippingInfo", "bg.order.decryptshippinginfo.get")
                .add("주문 금액", "POST /temu/api/v1/order/getOrderAmount", "bg.order.amount.query")
                .add("여러 주문 배송지+금액", "POST /temu/api/v1/order/getOrderEnrichment", null)
                .add("애프터서비스 목록", "POST /temu/api/v1/order/getAfterSalesList", "bg.aftersales.parentaftersales.list.get")
                .add("애프터서비스 상세 목록", "POST /temu/api/v1/order/getAfterSalesDetailList", "bg.aftersales.aftersales.list.get")
                .add("취소 요청 목록", "POST /temu/api/v1/order/getCancelAfterSalesList", "bg.aftersales.cancel.list.get")
                .add("취소 동의", "POST /temu/api/v1/order/agreeCancelAfterSales", "bg.aftersales.cancel.agree")
                .add("품절 취소 신청", "POST /temu/api/v1/order/applyCancelOutOfStock", "temu.order.cancel.outofstock.apply")
                .add("품절 취소 결과", "POST /temu/api/v1/order/getCancelOutOfStockResult", "temu.order.cancel.outofstock.result.get")
                .add("취소 이의 신청", "POST /temu/api/v1/order/applyCancelAppeal", "temu.order.cancel.appeal.apply")
                .add("취소 이의 결과", "POST /temu/api/v1/order/getCancelAppealResult", "temu.order.cancel.appeal.result.get")
                .guide("Order management", "defaults", lookback,
                        "regionCatalog", "GET /temu/api/v1/order/regionCatalog");
    }
}
