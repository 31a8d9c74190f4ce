/*
 * Checks the Temu fulfillment endpoints through the shared test support. Ordinary fulfillment
 * calls must arrive at the Temu call type named in the response with their body params unchanged.
 * Requests aimed at the Brazil region (regionId 30) are checked first and refused with
 * field-specific messages. The JSON constants are complete Brazil bodies for the services, create
 * and update operations, and each refusal case removes or alters one field of them. The file also
 * covers the standalone Brazil validate endpoint, the listing cost-template rule, parsing of
 * region ids, and the Brazil guide and catalog endpoints.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Collections;

import qualevex.mllink.MllinkTestSupport;
import qualevex.mllink.client.temu.TemuBrazilFulfillmentValidator;
import qualevex.mllink.config.temu.TemuBrazilSiteCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import static org.assertj.core.api.Assertions.assertThat;

class TemuFulfillmentControllerTest extends MllinkTestSupport {

    /**
     * Base path that each endpoint name is appended to, usually followed by a userId query
     * parameter.
     */
    private static final String F = "/temu/api/v1/fulfillment/";
    /**
     * Weight and size fragment in grams and centimetres, the units the Brazil checks accept;
     * swapping g for lb or cm for in is how the unit refusals are triggered.
     */
    private static final String MEASURE = "\"weight\":\"500\",\"weightUnit\":\"g\",\"length\":\"10\",\"width\":\"10\","
            + "\"height\":\"5\",\"dimensionUnit\":\"cm\"";
    /**
     * Complete shippingservices body with no regionId, so it only goes through the Brazil check
     * when a test inserts one or calls the validate endpoint.
     */
    private static final String SERVICES = "{\"warehouseId\":\"W1\",\"orderSnList\":[\"O1\"]," + MEASURE + "}";
    /**
     * Create body whose single sendRequestList entry carries channelId 7, so removing that field
     * refuses the request at index 0.
     */
    private static final String CREATE = "{\"sendType\":0,\"sendRequestList\":[{\"warehouseId\":\"W1\",\"channelId\":7,"
            + MEASURE + "}]}";
    private static final String UPDATE = "{\"packageSn\":\"P1\",\"channelId\":7," + MEASURE + "}";

    @ParameterizedTest
    @CsvSource({
            "setOrderDelivery, bg.logistics.shipment.v2.confirm",
            "getLogisticsCompanies, bg.logistics.companies.get",
            "getShippingServices, bg.logistics.shippingservices.get",
            "getWarehouseList, bg.logistics.warehouse.list.get",
            "createShipment, bg.logistics.shipment.create",
            "updateShipment, bg.logistics.shipment.update",
            "getShipmentResult, bg.logistics.shipment.result.get",
            "getShippingLabel, bg.logistics.shipment.document.get",
            "getShipmentInfo, bg.logistics.shipment.v2.get",
            "getShipmentInfoLegacy, bg.logistics.shipment.get",
            "confirmShipLaterPackagesShipped, bg.logistics.shipped.package.confirm"})
    void fulfillmentCallsOfOtherSitesReachTemuUnchecked(String endpoint, String type) throws Exception {
        // The body has no regionId, so no Brazil check applies and packageSn must come back
        // untouched inside the echoed params.
        JsonNode result = postJson(F + endpoint + "?userId=seller", "{\"packageSn\":\"P1\"}").get("result");

        assertThat(result.get("type").asText()).isEqualTo(type);
        assertThat(result.at("/params/packageSn").asText()).isEqualTo("P1");
    }

    @Test
    void shipLaterPackagesMovePageNoToPageNumber() throws Exception {
        // pageNo is renamed to pageNumber and pageSize defaults to 20; the original pageNo key
        // must not survive alongside it.
        JsonNode params = postJson(F + "getShipLaterPackages?userId=seller", "{\"pageNo\":2}").at("/result/params");

        assertThat(params.get("pageNumber").asInt()).isEqualTo(2);
        assertThat(params.get("pageSize").asInt()).isEqualTo(20);
        assertThat(params.has("pageNo")).isFalse();
    }

    @Test
    void brazilRegionRequestsAreCheckedBeforeTheCall() throws Exception {
        // A numeric regionId 30 with a complete body passes, and the string "30" is also
        // recognised as Brazil, since the create body lacking sendRequestList is refused.
        assertThat(postJson(F + "createShipment?userId=seller", CREATE.replace("{\"sendType\"", "{\"regionId\":30,\"sendType\""))
                .at("/result/type").asText()).isEqualTo("bg.logistics.shipment.create");
        assertThat(refusedPost(F + "createShipment?userId=seller", "{\"regionId\":\"30\",\"sendType\":0}"))
                .hasMessage("BR shipment.create: sendRequestList 가 필요합니다.");
        // SERVICES holds exactly one opening brace, so this replace puts regionId only at the top
        // level before the weight unit is switched to lb.
        assertThat(refusedPost(F + "getShippingServices?userId=seller", SERVICES.replace("{", "{\"regionId\":30,")
                .replace("\"weightUnit\":\"g\"", "\"weightUnit\":\"lb\""))).hasMessageContaining("weightUnit 은 g 이어야");
    }

    @Test
    void validateBrazilFulfillmentPerOperation() throws Exception {
        // With no siteCode parameter the body is checked as Brazil, which is why the create check
        // reports siteCode BR.
        assertThat(postJson(F + "validateBrazilFulfillment?operation=services", SERVICES).get("valid").asBoolean()).isTrue();
        assertThat(postJson(F + "validateBrazilFulfillment?operation=create", CREATE).get("siteCode").asText()).isEqualTo("BR");
        assertThat(postJson(F + "validateBrazilFulfillment?operation=update", UPDATE).get("operation").asText()).isEqualTo("update");

        assertThat(refusedPost(F + "validateBrazilFulfillment?operation=services", SERVICES.replace("\"warehouseId\":\"W1\",", "")))
                .hasMessage("BR shippingservices: warehouseId 가 필요합니다.");
        assertThat(refusedPost(F + "validateBrazilFulfillment?operation=create", CREATE.replace("\"channelId\":7,", "")))
                .hasMessage("BR shipment.create sendRequestList[0]: channelId 가 필요합니다.");
        assertThat(refusedPost(F + "validateBrazilFulfillment?operation=update", UPDATE.replace("\"cm\"", "\"in\"")))
                .hasMessageContaining("dimensionUnit 은 cm 이어야");
        // For Brazil, any operation other than services, create or update is refused. The next
        // line shows that siteCode KR skips the check entirely, even for cancel with an empty
        // body.
        assertThat(refusedPost(F + "validateBrazilFulfillment?operation=cancel", UPDATE))
                .hasMessageContaining("operation 은 services, create, update 중 하나");
        assertThat(postJson(F + "validateBrazilFulfillment?operation=cancel&siteCode=KR", "{}").get("valid").asBoolean()).isTrue();
    }

    @Test
    void brazilListingNeedsACostTemplate() throws Exception {
        // A Brazil listing without goodsServicePromise.costTemplateId is refused; adding the id
        // makes the same body valid.
        String goods = "{\"goodsBasic\":{\"goodsName\":\"Mug\"}}";
        assertThat(refusedPost("/temu/api/v1/product/validateAddGoods?siteCode=BR", goods))
                .hasMessageContaining("goodsServicePromise.costTemplateId 가 필요합니다");
        assertThat(postJson("/temu/api/v1/product/validateAddGoods?siteCode=BR",
                goods.replace("}}", "},\"goodsServicePromise\":{\"costTemplateId\":\"CT1\"}}")).get("valid").asBoolean()).isTrue();
        // For the MX site the cost-template rule must not throw even with an empty body map; the
        // test fails if it does.
        TemuBrazilFulfillmentValidator.validateCostTemplateForListing(
                TemuSiteRegionCatalog.findBySiteCode("MX").get(), Collections.emptyMap());
    }

    @Test
    void brazilRegionIdIsANumberOrNumericString() {
        // The number 30 and the padded string " 30 " both count as Brazil; another number,
        // non-numeric text and null do not.
        assertThat(TemuBrazilSiteCatalog.isBrazilRegionId(30)).isTrue();
        assertThat(TemuBrazilSiteCatalog.isBrazilRegionId(" 30 ")).isTrue();
        assertThat(TemuBrazilSiteCatalog.isBrazilRegionId(211)).isFalse();
        assertThat(TemuBrazilSiteCatalog.isBrazilRegionId("BR")).isFalse();
        assertThat(TemuBrazilSiteCatalog.isBrazilRegionId(null)).isFalse();
    }

    @Test
    void brazilGuideAndCatalog() throws Exception {
        // The guide must list at least one step, and the catalog must report BRL as base currency
        // with region 30.
        assertThat(getJson(F + "brazilSiteGuide").get("steps").size()).isPositive();
        JsonNode catalog = getJson(F + "brazilSiteCatalog");
        assertThat(catalog.at("/site/currency/base").asText()).isEqualTo("BRL");
        assertThat(catalog.get("regionId").asInt()).isEqualTo(30);
    }
}
