/*
 * Checks the Temu order endpoints. Simple order calls must reach their Temu call type with
 * parentOrderSn passed through. List calls are checked for page aliases, page-size caps and
 * default update-time windows measured from the current time. The enrichment endpoint fans each
 * item out to a shipping-info call and an amount call. The guide and catalog endpoints must answer
 * and agree on region data.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.Instant;

import qualevex.mllink.MllinkTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

class TemuOrderControllerTest extends MllinkTestSupport {

    private static final String O = "/temu/api/v1/order/";

    @ParameterizedTest
    @CsvSource({
            "getOrderDetail, bg.order.detail.v2.get",
            "getOrderShippingInfo, bg.order.shippinginfo.v2.get",
            "getDecryptShippingInfo, bg.order.decryptshippinginfo.get",
            "getOrderAmount, bg.order.amount.query",
            "agreeCancelAfterSales, bg.aftersales.cancel.agree",
            "applyCancelOutOfStock, temu.order.cancel.outofstock.apply",
            "getCancelOutOfStockResult, temu.order.cancel.outofstock.result.get",
            "applyCancelAppeal, temu.order.cancel.appeal.apply",
            "getCancelAppealResult, temu.order.cancel.appeal.result.get"})
    void orderCallsReachTemu(String endpoint, String type) throws Exception {
        // Every call carries parentOrderSn PO-1, which must come back unchanged in the echoed
        // params.
        JsonNode result = postJson(O + endpoint + "?userId=seller", "{\"parentOrderSn\":\"PO-1\"}").get("result");

        assertThat(result.get("type").asText()).isEqualTo(type);
        assertThat(result.at("/params/parentOrderSn").asText()).isEqualTo("PO-1");
    }

    @Test
    void listsApplyTheirDefaultsAndAliases() throws Exception {
        // The time is captured before the requests, so defaults computed by the server are
        // compared within 60 seconds.
        long now = Instant.now().getEpochSecond();
        // pageNumber is an alias for pageNo, and pageSize 500 is capped to 100. With no times
        // given, the window covers the last 7 days (7 × 86400 seconds) up to now.
        JsonNode orders = params("getOrderList", "{\"pageNumber\":3,\"pageSize\":500}");
        assertThat(orders.get("pageNo").asInt()).isEqualTo(3);
        assertThat(orders.get("pageSize").asInt()).isEqualTo(100);
        assertThat(orders.get("updateAtEnd").asLong()).isCloseTo(now, within(60L));
        assertThat(orders.get("updateAtStart").asLong()).isCloseTo(now - 7 * 86400, within(60L));
        // An explicit startTime becomes updateAtStart as given, here 5.
        assertThat(params("getOrderList", "{\"startTime\":5}").get("updateAtStart").asLong()).isEqualTo(5);

        JsonNode afterSales = params("getAfterSalesList", "{}");
        // The after-sales list defaults to a 90-day window instead of 7 days.
        assertThat(afterSales.get("updateAtStart").asLong()).isCloseTo(now - 90 * 86400, within(60L));
        assertThat(params("getAfterSalesDetailList", "{}").get("pageSize").asInt()).isEqualTo(20);
        // The cancel after-sales list caps pageSize at 200 rather than 100 and defaults pageNo to
        // 1.
        JsonNode cancels = params("getCancelAfterSalesList", "{\"pageSize\":500}");
        assertThat(cancels.get("pageNo").asInt()).isEqualTo(1);
        assertThat(cancels.get("pageSize").asInt()).isEqualTo(200);
    }

    @Test
    void enrichmentGathersShippingAndAmountOfItemsGivenAsStringsOrObjects() throws Exception {
        // Items may be bare order-number strings or objects holding parentOrderSn; both forms
        // count toward count 2.
        JsonNode body = postJson(O + "getOrderEnrichment?userId=seller",
                "{\"items\":[\"PO-1\",{\"parentOrderSn\":\"PO-2\"}]}");

        assertThat(body.get("count").asInt()).isEqualTo(2);
        // containsSubsequence checks that item order is kept: PO-1 before PO-2.
        assertThat(body.findValuesAsText("parentOrderSn")).containsSubsequence("PO-1", "PO-2");
        assertThat(body.at("/items/0/shippingInfo/type").asText()).isEqualTo("bg.order.shippinginfo.v2.get");
        // Item 1 gets the amount call with its own parentOrderSn PO-2, which shows each item is
        // enriched separately.
        assertThat(body.at("/items/1/amount/type").asText()).isEqualTo("bg.order.amount.query");
        assertThat(body.at("/items/1/amount/params/parentOrderSn").asText()).isEqualTo("PO-2");
        // An object item without parentOrderSn is refused with its index, even when it carries
        // orderSn.
        assertThat(refusedPost(O + "getOrderEnrichment?userId=seller", "{\"items\":[{\"orderSn\":\"x\"}]}"))
                .hasMessage("items[0].parentOrderSn 가 필요합니다.");
    }

    @ParameterizedTest
    @ValueSource(strings = {"orderGuide", "regionCatalog", "siteRegionModel", "siteRegionGuide"})
    void guidesAnswer(String guide) throws Exception {
        assertThat(getJson(O + guide).size()).isPositive();
    }

    @Test
    void regionCatalogsAgree() throws Exception {
        // Region 211 must map to the US gateway URL.
        assertThat(getJson(O + "regionCatalog").at("/regions/211/gatewayUrl").asText())
                .isEqualTo("https://openapi-b-us.temu.com/openapi/router");
        JsonNode guide = getJson(O + "siteRegionGuide");
        assertThat(guide.at("/sellerCenters/LOCAL").asText()).isEqualTo("seller.temu.com");
        // The JSON text is compared as a whole, so the local-seller sites must appear in exactly
        // this order.
        assertThat(guide.get("localSellerAvailable").toString()).isEqualTo("[\"US\",\"JP\",\"UK\",\"DE\"]");
    }

    /**
     * Posts the body to an order endpoint as seller and returns only the echoed Temu params.
     */
    private JsonNode params(String endpoint, String body) throws Exception {
        return postJson(O + endpoint + "?userId=seller", body).at("/result/params");
    }
}
