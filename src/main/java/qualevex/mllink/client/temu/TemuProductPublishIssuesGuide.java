/*
 * Lists the addGoods checks as field and rule pairs, under the endpoint that validates a request.
 * VALID_IMPORT_DESIGNATIONS is a public, unmodifiable list, and the US rule text embeds its
 * toString.
 */
package qualevex.mllink.client.temu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * addGoods 사전 검증(TemuAddGoodsRequestValidator)이 거부하는 규칙.
 */
public final class TemuProductPublishIssuesGuide {

    /** US 사이트 goodsBasic.importDesignation 허용값 (대소문자·공백 정확히 일치). */
    public static final List<String> VALID_IMPORT_DESIGNATIONS = Collections.unmodifiableList(Arrays.asList(
            "Imported", "Made in USA", "Made in USA and Imported", "Made in USA or Imported"));

    private TemuProductPublishIssuesGuide() {
    }

    public static Map<String, Object> spec() {
        Map<String, Object> guide = new LinkedHashMap<>();
        // siteCode is left empty in the text, for the caller to fill in.
        guide.put("validateEndpoint", "POST /temu/api/v1/product/validateAddGoods?siteCode=");
        List<Map<String, Object>> rules = new ArrayList<>();
        // The list is embedded through toString, so the text reads [Imported, Made in USA, ...] in
        // list order.
        rules.add(rule("goodsBasic.importDesignation", "US 사이트에서 " + VALID_IMPORT_DESIGNATIONS + " 중 하나와 정확히 일치"));
        rules.add(rule("goodsBasic.outGoodsSn / skuList[].outSkuSn", "100자 이하"));
        // KR, JP and NO prices must be whole numbers; other sites allow up to two decimals.
        rules.add(rule("skuList[].weight, length, width, height", "소수 1자리 String, 사이트 단위(g/cm, US는 lb/in)와 범위 안"));
        rules.add(rule("skuList[].basePrice, listPrice", "사이트 통화 범위 안, KR/JP/NO 는 정수, 그 외 소수 2자리 이하"));
        rules.add(rule("skuList[].images", "서로 다른 URL 3개 이상"));
        rules.add(rule("skuList[].specIdList", "1~2개, goodsProperties 에 있는 specId"));
        rules.add(rule("goodsBasic.condition", "중고 등급 (secondHandGuide)"));
        rules.add(rule("goodsServicePromise.costTemplateId", "BR 사이트 필수 (brazilSiteGuide)"));
        guide.put("rules", rules);
        return guide;
    }

    /**
     * Builds one field and rule pair; LinkedHashMap keeps field before rule in the output.
     */
    private static Map<String, Object> rule(String field, String rule) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("field", field);
        map.put("rule", rule);
        return map;
    }
}
