/*
 * Checks the Temu product endpoints. Simple lookups must reach their Temu call type with goodsId
 * passed through. List endpoints must apply default values, aliases and unit conversions. Create,
 * update and sale-status calls must reach Temu only after their checks, and the validate endpoints
 * must refuse bad bodies by field. The normalization endpoint must report issues per stage instead
 * of throwing. The description rewrite must upload only http image sources. The GOODS constant is
 * a complete two-SKU listing, and most cases change a single value in it to reach one rule.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.time.LocalDate;
import java.time.ZoneId;

import qualevex.mllink.MllinkTestSupport;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import static org.assertj.core.api.Assertions.assertThat;

class TemuProductControllerTest extends MllinkTestSupport {

    private static final String P = "/temu/api/v1/product/";
    /**
     * SKU template with %d for the spec id and %s for the weight written as raw JSON, so a test
     * can turn the quoted weight into a number. It has three distinct image URLs, the minimum the
     * add check accepts.
     */
    private static final String SKU = "{\"specIdList\":[%d],\"weight\":%s,\"length\":\"10.0\",\"width\":\"8.0\","
            + "\"height\":\"9.0\",\"basePrice\":\"15000\",\"listPrice\":\"20000\",\"images\":[\"i1\",\"i2\",\"i3\"]}";
    /**
     * Two SKUs with spec ids 1001 and 1002, matching the declared goodsProperties, and weights
     * "200.0" and "300.0". mlinkProductId is local bookkeeping that must be stripped before the
     * Temu call.
     */
    private static final String GOODS = "{\"mlinkProductId\":\"M-1\",\"goodsBasic\":{\"goodsName\":\"Mug\",\"catId\":123},"
            + "\"goodsProperty\":{\"goodsProperties\":[{\"specId\":1001},{\"specId\":1002}]},\"skuList\":["
            + String.format(SKU, 1001, "\"200.0\"") + "," + String.format(SKU, 1002, "\"300.0\"") + "]}";

    @ParameterizedTest
    @CsvSource({
            "getCategoryTemplate, bg.local.goods.template.get",
            "getProductAttributes, temu.local.product.attributes.get",
            "getProductVariations, temu.local.product.variation.get",
            "getSizeElements, bg.local.goods.size.element.get",
            "getFreightTemplateList, bg.freight.template.list.query",
            "createSpecId, bg.local.goods.spec.id.get",
            "recommendCategories, bg.local.goods.category.recommend",
            "recommendProperties, bg.local.goods.property.get",
            "checkPropertyCompliance, bg.local.goods.property.compliance.check",
            "getComplianceExtraTemplate, bg.local.goods.compliance.extra.template.get",
            "getComplianceRules, bg.local.goods.compliance.rules.get",
            "checkIllegalVocabulary, temu.local.goods.illegal.vocabulary.check",
            "checkOutGoodsSn, bg.local.goods.out.sn.check",
            "checkOutSkuSn, bg.local.goods.sku.out.sn.check",
            "setOutGoodsSn, bg.local.goods.out.sn.set",
            "setOutSkuSn, bg.local.goods.sku.out.sn.set",
            "getTaxCode, bg.local.goods.tax.code.get",
            "getSkuNetContentUnits, temu.local.goods.sku.net.content.unit.query",
            "checkCategory, bg.local.goods.category.check",
            "getGoodsDetail, bg.local.goods.detail.query",
            "getPublishStatus, bg.local.goods.publish.status.get",
            "getGoodsSpecDetail, temu.local.goods.spec.info.get",
            "processImageMaterial, bg.local.goods.image.material.process",
            "deleteGoods, temu.local.goods.delete"})
    void lookupsReachTemuWithTheStoreToken(String endpoint, String type) throws Exception {
        // goodsId 7 must appear unchanged in the params for every lookup type.
        JsonNode result = postJson(P + endpoint + "?userId=seller", "{\"goodsId\":7}").get("result");

        assertThat(result.get("type").asText()).isEqualTo(type);
        assertThat(result.at("/params/goodsId").asInt()).isEqualTo(7);
    }

    @Test
    void lookupsWithTheirOwnDefaults() throws Exception {
        // With an empty body, getCategoryList asks for parentCatId 0.
        assertThat(postJson(P + "getCategoryList?userId=seller", "{}").at("/result/params/parentCatId").asInt()).isZero();

        // The body with brandId gets the v1 call type. Its pageNo becomes page and size defaults
        // to 25.
        JsonNode v1 = postJson(P + "getBrandTrademark?userId=seller", "{\"brandId\":9,\"pageNo\":2}").get("result");
        assertThat(v1.get("type").asText()).isEqualTo("bg.local.goods.brand.trademark.get");
        assertThat(v1.at("/params/page").asInt()).isEqualTo(2);
        assertThat(v1.at("/params/size").asInt()).isEqualTo(25);
        // The body without brandId gets the V2 call type, and pageSize 500 becomes size capped at
        // 100.
        JsonNode v2 = postJson(P + "getBrandTrademark?userId=seller", "{\"pageSize\":500}").get("result");
        assertThat(v2.get("type").asText()).isEqualTo("temu.local.goods.brand.trademark.V2.get");
        assertThat(v2.at("/params/size").asInt()).isEqualTo(100);

        assertThat(postJson(P + "getGallerySignature?userId=seller", "{}").at("/result/signature").asText())
                .startsWith("upload-sign-");
        // Both upload variants take a fileUrl and return a URL on the Temu image host ending in
        // the source file name.
        for (String upload : new String[]{"uploadImage", "uploadImageAuto"}) {
            assertThat(postJson(P + upload + "?userId=seller", "{\"fileUrl\":\"http://shop.example/a.jpg\"}")
                    .at("/result/url").asText()).startsWith("https://img.temu-stub.local/").endsWith("/a.jpg");
        }
    }

    @Test
    void listsNormalizeTheirParameters() throws Exception {
        // With an empty body, the goods list defaults to page 1, size 20 and goodsSearchType 1.
        JsonNode goods = params("getGoodsList", "{}");
        assertThat(goods.get("pageNo").asInt()).isEqualTo(1);
        assertThat(goods.get("pageSize").asInt()).isEqualTo(20);
        assertThat(goods.get("goodsSearchType").asInt()).isEqualTo(1);
        // searchText is an alias for goodsName, and the SKU list defaults skuSearchType to 2.
        assertThat(params("retrieveGoodsList", "{\"searchText\":\"mug\"}").get("goodsName").asText()).isEqualTo("mug");
        assertThat(params("getSkuList", "{}").get("skuSearchType").asInt()).isEqualTo(2);
        // crtFrom is taken as seconds and converted to milliseconds: 1700000000 × 1000 =
        // 1700000000000.
        assertThat(params("retrieveSkuList", "{\"crtFrom\":1700000000}").get("goodsCreateTimeFrom").asLong())
                .isEqualTo(1700000000000L);

        // Each list variant sets its own search type: inactive uses 1 with sub-status filter 3002,
        // incomplete uses 4 and draft uses 5.
        JsonNode inactive = params("getInactiveGoodsList", "{}");
        assertThat(inactive.get("goodsSearchType").asInt()).isEqualTo(1);
        assertThat(inactive.get("goodsSubStatusFilterType").asInt()).isEqualTo(3002);
        assertThat(params("getIncompleteGoodsList", "{}").get("goodsSearchType").asInt()).isEqualTo(4);
        // The same day is written in dashed and compact forms, and both must parse to that day in
        // Asia/Seoul. crtFrom is the start of the day in milliseconds, crtTo is start + 86,400,000
        // − 1, the last millisecond of the day, and the raw date keys are removed.
        JsonNode draft = params("getDraftGoodsList", "{\"fromDate\":\"2026-12-01\",\"toDate\":\"20261201\"}");
        long dayStart = LocalDate.of(2026, 12, 1).atStartOfDay(ZoneId.of("Asia/Seoul")).toInstant().toEpochMilli();
        assertThat(draft.get("goodsSearchType").asInt()).isEqualTo(5);
        assertThat(draft.get("crtFrom").asLong()).isEqualTo(dayStart);
        assertThat(draft.get("crtTo").asLong()).isEqualTo(dayStart + 86_400_000L - 1);
        assertThat(draft.has("fromDate")).isFalse();
    }

    @Test
    void createUpdateAndSaleStatusReachTemuAfterTheirChecks() throws Exception {
        // addGoods passes its check, and mlinkProductId does not reach the Temu params.
        JsonNode added = postJson(P + "addGoods?userId=seller", GOODS).get("result");
        assertThat(added.get("type").asText()).isEqualTo("bg.local.goods.add");
        assertThat(added.get("params").has("mlinkProductId")).isFalse();
        // Writing the first weight as the number 200 breaks the rule that weight must be a String.
        assertThat(refusedPost(P + "addGoods?userId=seller", GOODS.replace("\"200.0\"", "200")))
                .hasMessageContaining("skuList[0].weight는 String 타입이어야 합니다");

        // V3 bodies describe each SKU by name and value variations rather than spec ids.
        String v3 = "{\"goodsBasic\":{\"goodsName\":\"Mug\"},\"skuList\":[{\"variations\":[{\"name\":\"Color\",\"value\":\"Red\"}]}]}";
        assertThat(postJson(P + "addGoodsV3?userId=seller", v3).at("/result/type").asText()).isEqualTo("temu.local.goods.v3.add");
        // The same body is sent to the full and the partial update, which map to different call
        // types.
        String update = "{\"goodsId\":1,\"skuList\":[{\"skuId\":11,\"listPrice\":\"21000\"}]}";
        assertThat(postJson(P + "updateGoods?userId=seller", update).at("/result/type").asText()).isEqualTo("bg.local.goods.update");
        assertThat(postJson(P + "partialUpdateGoods?userId=seller", update).at("/result/type").asText())
                .isEqualTo("bg.local.goods.partial.update");
        // onsale 0 passes through as 0.
        assertThat(postJson(P + "setSaleStatus?userId=seller", "{\"goodsId\":1,\"onsale\":0}").at("/result/params/onsale").asInt())
                .isZero();
    }

    @Test
    void preValidationAcceptsGoodBodiesAndRefusesBadOnes() throws Exception {
        // Without a siteCode parameter the add check uses KR; ?siteCode=US is applied and echoed.
        assertThat(postJson(P + "validateAddGoods", GOODS).get("siteCode").asText()).isEqualTo("KR");
        assertThat(postJson(P + "validateAddGoods?siteCode=US", GOODS).get("siteCode").asText()).isEqualTo("US");
        // A single image fails the rule of at least three distinct URLs.
        assertThat(refusedPost(P + "validateAddGoods", GOODS.replace("\"images\":[\"i1\",\"i2\",\"i3\"]", "\"images\":[\"i1\"]")))
                .hasMessageContaining("images 에 서로 다른 URL이 최소 3개");

        String v3 = "{\"goodsBasic\":{\"goodsName\":\"Mug\"},\"skuList\":[{\"specIdList\":[1]}]}";
        // V3 accepts a SKU with variations but refuses the legacy specIdList field.
        assertThat(postJson(P + "validateAddGoodsV3", v3.replace("\"specIdList\":[1]", "\"variations\":[{}]"))
                .get("valid").asBoolean()).isTrue();
        assertThat(refusedPost(P + "validateAddGoodsV3", v3)).hasMessageContaining("Legacy specIdList");

        // An empty outSkuSn is allowed in a partial update but refused in a full one.
        String blankSn = "{\"goodsId\":1,\"skuList\":[{\"skuId\":11,\"outSkuSn\":\"\"}]}";
        assertThat(postJson(P + "validateUpdateGoods?mode=partial", blankSn).get("mode").asText()).isEqualTo("partial");
        assertThat(refusedPost(P + "validateUpdateGoods?mode=full", blankSn)).hasMessageContaining("full update 시 빈값은");
        // New SKUs carry no skuId. Spec ids [1,2] and [1,3] are distinct combinations that share
        // spec 1, which is allowed.
        String newSku = "{\"specIdList\":[%s],\"basePrice\":{\"amount\":\"15000\",\"currency\":\"KRW\"},\"quantity\":5}";
        String sameColor = "{\"goodsId\":1,\"goodsProperty\":{\"goodsProperties\":[{\"specId\":1},{\"specId\":2},{\"specId\":3}]},"
                + "\"skuList\":[" + String.format(newSku, "1,2") + "," + String.format(newSku, "1,3") + "]}";
        assertThat(postJson(P + "validateUpdateGoods?mode=partial", sameColor).get("mode").asText()).isEqualTo("partial");
        // [2,1] holds the same ids as [1,2] in another order and is refused as a duplicate, so
        // combinations are compared without regard to order.
        assertThat(refusedPost(P + "validateUpdateGoods?mode=partial", sameColor.replace("[1,3]", "[2,1]")))
                .hasMessageContaining("조합이 skuList 내 다른 신규 SKU와 중복됩니다");

        // onsale true maps to action ON_SALE, and a body without onsale is refused.
        JsonNode sale = postJson(P + "validateSaleStatus", "{\"goodsId\":1,\"onsale\":true}");
        assertThat(sale.get("action").asText()).isEqualTo("ON_SALE");
        assertThat(refusedPost(P + "validateSaleStatus", "{\"goodsId\":1}")).hasMessageContaining("onsale 이 필요합니다");
    }

    @Test
    void normalizationListsEveryIssueOfTheStageAsked() throws Exception {
        // With no stage parameter the complete GOODS body is valid.
        assertThat(postJson(P + "validateAddGoodsNormalization?userId=seller", GOODS).get("valid").asBoolean()).isTrue();

        // Issues come back in the response with valid false instead of a refusal. The basic stage
        // reports the missing goodsName and catId 0, in that order, and does not flag the empty
        // skuList.
        JsonNode basic = postJson(P + "validateAddGoodsNormalization?userId=seller&stage=basic",
                "{\"goodsBasic\":{\"catId\":0},\"skuList\":[]}");
        assertThat(basic.get("valid").asBoolean()).isFalse();
        assertThat(basic.findValuesAsText("field")).containsExactly("goodsBasic.goodsName", "catId");

        // Changing the second weight to "3.25" gives one issue at skuList[1], while the "200.0"
        // weight of the first SKU passes.
        JsonNode sku = postJson(P + "validateAddGoodsNormalization?userId=seller&stage=sku", GOODS.replace("\"300.0\"", "\"3.25\""));
        assertThat(sku.findValuesAsText("field")).containsExactly("skuList[1]");
        assertThat(sku.get("message").asText()).contains("skuList[1].weight 형식이 올바르지 않습니다");

        // Replacing [1002] with [1001] gives both SKUs the same combination, which yields exactly
        // one option issue.
        JsonNode option = postJson(P + "validateAddGoodsNormalization?userId=seller&stage=option",
                GOODS.replace("[1002]", "[1001]"));
        assertThat(option.get("stage").asText()).isEqualTo("option");
        assertThat(option.get("issues").size()).isEqualTo(1);
        assertThat(option.at("/issues/0/message").asText()).isEqualTo("specIdList 조합 [1001] 이 다른 SKU와 중복됩니다.");

        // An unknown stage such as price is refused, and the message lists the accepted stages.
        assertThat(refusedPost(P + "validateAddGoodsNormalization?userId=seller&stage=price", GOODS))
                .hasMessageContaining("stage 는 basic, sku, option, all 중 하나");
    }

    @Test
    void goodsDescHttpImagesAreUploadedAndReplaced() throws Exception {
        // Only the http image source is uploaded and replaced, so the count is 1; the https source
        // stays as written.
        JsonNode body = postJson(P + "rewriteGoodsDescHttpImages?userId=seller", "{\"goodsBasic\":{\"catId\":5,\"goodsDesc\":"
                + "\"<img src='http://shop.example/a.jpg'><img src='https://cdn.example/b.jpg'>\"}}");

        assertThat(body.get("rewrittenCount").asInt()).isEqualTo(1);
        assertThat(body.get("goodsDesc").asText()).doesNotContain("http://shop.example")
                .contains("https://img.temu-stub.local/").contains("https://cdn.example/b.jpg");
        // Only the src attribute is rewritten: the http URL in data-src stays, and src moves to
        // the Temu image host while keeping the file name.
        JsonNode lazy = postJson(P + "rewriteGoodsDescHttpImages?userId=seller", "{\"goodsBasic\":{\"catId\":5,\"goodsDesc\":"
                + "\"<img data-src='http://shop.example/lazy.jpg' src='http://shop.example/c.jpg'>\"}}");
        assertThat(lazy.get("goodsDesc").asText())
                .startsWith("<img data-src='http://shop.example/lazy.jpg' src='https://img.temu-stub.local/").endsWith("/c.jpg'>");
        // catId is read from goodsBasic, so a body without it is refused.
        assertThat(refusedPost(P + "rewriteGoodsDescHttpImages?userId=seller", "{\"goodsDesc\":\"x\"}"))
                .hasMessage("catId is required for rewriteGoodsDescHttpImages.");
    }

    @ParameterizedTest
    @ValueSource(strings = {"publishGuide", "publishIssuesGuide", "attributesGuide", "siteRulesGuide",
            "secondHandGuide", "updateGuide", "listingGuide", "listingStatusCatalog", "normalizationGuide"})
    void guidesAnswer(String guide) throws Exception {
        // Every listed guide must return a non-empty JSON node.
        assertThat(getJson(P + guide).size()).isPositive();
    }

    @Test
    void siteRulesGuideFollowsTheSiteCodeAsked() throws Exception {
        // The site rules default to KR, and the lower-case "us" is still matched, reporting lb as
        // the weight unit.
        assertThat(getJson(P + "siteRulesGuide").at("/activeSite/siteCode").asText()).isEqualTo("KR");
        assertThat(getJson(P + "siteRulesGuide?siteCode=us").at("/activeSite/weight/unit").asText()).isEqualTo("lb");
    }

    /**
     * Posts the body to a product endpoint as seller and returns only the echoed Temu params.
     */
    private JsonNode params(String endpoint, String body) throws Exception {
        return postJson(P + endpoint + "?userId=seller", body).at("/result/params");
    }
}
