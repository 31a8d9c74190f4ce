/*
 * Checks the Temu inventory and price endpoints. Stock edits have a full mode, an absolute
 * stockTarget per SKU, and an incremental mode, a signed stockDiff per SKU. The validate endpoint
 * reports which mode a body uses and refuses mixed, empty, duplicate or out-of-range input. Price
 * changes go through the same checks on both the validate endpoint and the live update call. Other
 * calls must reach their Temu call type, with the documented defaults filled in.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import qualevex.mllink.MllinkTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;

class TemuInventoryPriceControllerTest extends MllinkTestSupport {

    private static final String I = "/temu/api/v1/inventory/";
    private static final String PR = "/temu/api/v1/price/";
    /**
     * Full-mode body: one SKU whose stock is set to 5.
     */
    private static final String FULL = "{\"goodsId\":1,\"skuStockTargetList\":[{\"skuId\":11,\"stockTarget\":5}]}";
    /**
     * Incremental-mode body: one SKU whose stock changes by -2.
     */
    private static final String INCREMENTAL = "{\"goodsId\":1,\"skuStockChangeList\":[{\"skuId\":11,\"stockDiff\":-2}]}";
    /**
     * Price body whose basePrice is an object with a string amount and a currency; the tests
     * remove or change parts of it to hit each price rule.
     */
    private static final String PRICE = "{\"goodsId\":1,\"skuPriceList\":[{\"skuId\":11,\"basePrice\":{\"amount\":\"15000\",\"currency\":\"KRW\"}}]}";

    @Test
    void stockEditIsValidatedPerMode() throws Exception {
        // The mode is chosen by which list is present: skuStockTargetList gives FULL and
        // skuStockChangeList gives INCREMENTAL.
        assertThat(postJson(I + "validateStockEdit", FULL).get("mode").asText()).isEqualTo("FULL");
        assertThat(postJson(I + "validateStockEdit", INCREMENTAL).get("mode").asText()).isEqualTo("INCREMENTAL");

        // "]}" appears once, at the very end of FULL, so the replace adds a change list next to
        // the target list and the two modes collide.
        assertThat(refusedPost(I + "validateStockEdit", FULL.replace("]}", "],\"skuStockChangeList\":[{\"skuId\":1,\"stockDiff\":1}]}")))
                .hasMessageContaining("동시에 사용할 수 없습니다");
        assertThat(refusedPost(I + "validateStockEdit", "{\"goodsId\":1}")).hasMessageContaining("중 하나가 필요합니다");
        // Adds a second entry for skuId 11, so the duplicate check fires on the repeated SKU.
        assertThat(refusedPost(I + "validateStockEdit", INCREMENTAL.replace("]}", ",{\"skuId\":11,\"stockDiff\":1}]}")))
                .hasMessageContaining("동일 skuId=11 가 중복되었습니다");
        // The largest accepted stockTarget is 999999, so 1000000 is out of range.
        assertThat(refusedPost(I + "validateStockEdit", FULL.replace("\"stockTarget\":5", "\"stockTarget\":1000000")))
                .hasMessageContaining("범위는 [0, 999999]");
    }

    @Test
    void stockCallsReachTemu() throws Exception {
        assertThat(postJson(I + "updateGoodsStock?userId=seller", FULL).at("/result/type").asText())
                .isEqualTo("bg.local.goods.stock.edit");
        assertThat(postJson(I + "getSkuStock?userId=seller", "{\"goodsId\":1}").at("/result/type").asText())
                .isEqualTo("temu.local.goods.sku.stock.query");
        // The inventory guide describes exactly two modes, matching FULL and INCREMENTAL.
        assertThat(getJson(I + "inventoryGuide").get("modes").size()).isEqualTo(2);
    }

    @Test
    void skuPriceChangeIsValidatedBeforeTheCall() throws Exception {
        assertThat(postJson(PR + "validateChangeSkuPrice", PRICE).get("valid").asBoolean()).isTrue();
        assertThat(postJson(PR + "updateGoodsPrice?userId=seller", PRICE).at("/result/type").asText())
                .isEqualTo("bg.local.goods.priceorder.change.sku.price");

        // The live update call refuses a body without goodsId before reaching Temu, so it shares
        // the validation rules.
        assertThat(refusedPost(PR + "updateGoodsPrice?userId=seller", PRICE.replace("\"goodsId\":1,", "")))
                .hasMessage("goodsId가 필요합니다.");
        assertThat(refusedPost(PR + "validateChangeSkuPrice", "{\"goodsId\":1,\"skuPriceList\":[]}"))
                .hasMessage("skuPriceList 에 1건 이상 필요합니다.");
        // An amount of "0" fails the rule that the amount must be a number greater than zero.
        assertThat(refusedPost(PR + "validateChangeSkuPrice", PRICE.replace("\"15000\"", "\"0\"")))
                .hasMessageContaining("skuPriceList[0].basePrice.amount 는 0보다 큰 숫자여야");
        assertThat(refusedPost(PR + "validateChangeSkuPrice", PRICE.replace(",\"currency\":\"KRW\"", "")))
                .hasMessageContaining("{amount, currency} 객체여야");
        // The second entry repeats skuId 11 and also has an empty basePrice, yet the duplicate
        // message for index 1 is reported, so the duplicate check comes before that entry's
        // price-shape check.
        assertThat(refusedPost(PR + "validateChangeSkuPrice", PRICE.replace("]}", ",{\"skuId\":11,\"basePrice\":{}}]}")))
                .hasMessageContaining("skuPriceList[1]: 동일 skuId=11");
        // An entry missing skuId is refused by its index with an exact message.
        assertThat(refusedPost(PR + "validateChangeSkuPrice", "{\"goodsId\":1,\"skuPriceList\":[{\"basePrice\":{}}]}"))
                .hasMessage("skuPriceList[0].skuId 가 필요합니다.");
    }

    @ParameterizedTest
    @CsvSource({
            "getGoodsPriceList, bg.local.goods.sku.list.price.query",
            "getAppealOrder, temu.local.goods.appealorder.query",
            "createAppealOrder, temu.local.goods.appealorder.create",
            "acceptGoodsPriceOrder, bg.local.goods.priceorder.accept",
            "rejectGoodsPriceOrder, temu.local.goods.priceorder.reject",
            "negotiateGoodsPriceOrder, bg.local.goods.priceorder.negotiate"})
    void priceOrderCallsReachTemu(String endpoint, String type) throws Exception {
        // Each price-order call must map to its own Temu call type.
        assertThat(postJson(PR + endpoint + "?userId=seller", "{\"priceOrderSn\":\"X1\"}").at("/result/type").asText())
                .isEqualTo(type);
    }

    @Test
    void priceQueriesApplyTheirDefaults() throws Exception {
        // pageSize is passed on as size and page defaults to 1.
        JsonNode order = postJson(PR + "getGoodsPriceOrder?userId=seller", "{\"pageSize\":50}").at("/result/params");
        assertThat(order.get("page").asInt()).isEqualTo(1);
        assertThat(order.get("size").asInt()).isEqualTo(50);
        // With an empty body, recommendedPriceType defaults to 20.
        assertThat(postJson(PR + "getRecommendedPrice?userId=seller", "{}").at("/result/params/recommendedPriceType").asInt())
                .isEqualTo(20);
    }

    @ParameterizedTest
    @ValueSource(strings = {"priceGuide", "priceOrderStatusCatalog"})
    void guidesAnswer(String guide) throws Exception {
        // Both guide endpoints must return a non-empty JSON node.
        assertThat(getJson(PR + guide).size()).isPositive();
    }
}
