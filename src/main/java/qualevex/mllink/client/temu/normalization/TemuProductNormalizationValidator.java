/*
 * Checks an addGoods request in stages and gathers every problem instead of stopping at the first.
 * Meta keys are stripped first. The basic, SKU and option checks then append issues to one list in
 * that order, each issue tagged with its stage. validateOrThrow turns a non-empty list into one
 * exception, formatSummary renders the list as a single line, and buildGuide only describes the
 * rules in text.
 */
package qualevex.mllink.client.temu.normalization;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import qualevex.mllink.client.temu.TemuAddGoodsRequestValidator;
import qualevex.mllink.client.temu.TemuGoodsDescHttpImageRewriter;
import qualevex.mllink.exception.TemuApiException;
import qualevex.mllink.exception.TemuProductNormalizationException;

/**
 * addGoods 요청 정규화 검증 — BASIC / SKU / OPTION 단계의 문제를 모두 모은다.
 */
public final class TemuProductNormalizationValidator {

    /**
     * Matching is case-sensitive, so "mlinkNote" is dropped while "MlinkNote" is kept.
     */
    private static final String MLINK_META_PREFIX = "mlink";

    private TemuProductNormalizationValidator() {
    }

    /** M-Link 자체 관리용 최상위 키(mlink*)를 뺀 사본. Temu 로 보내지 않는다. */
    public static Map<String, Object> stripMlinkMeta(Map<String, Object> params) {
        // Shallow copy: nested maps and lists stay shared with params, and a null params gives an
        // empty map.
        Map<String, Object> copy = new LinkedHashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (!entry.getKey().startsWith(MLINK_META_PREFIX)) {
                    copy.put(entry.getKey(), entry.getValue());
                }
            }
        }
        return copy;
    }

    public static List<TemuProductNormalizationIssue> collectIssues(
            Map<String, Object> params, JsonNode categoryTemplate, TemuProductNormalizationStage stage) {
        List<TemuProductNormalizationIssue> issues = new ArrayList<>();
        // Checks run on the stripped copy, so mlink* keys never produce an issue. A null params
        // still runs every selected stage: basic reports goodsBasic and catId, and SKU reports
        // skuList.
        Map<String, Object> body = stripMlinkMeta(params);
        if (stage == TemuProductNormalizationStage.BASIC || stage == TemuProductNormalizationStage.ALL) {
            collectBasicIssues(body, issues);
        }
        if (stage == TemuProductNormalizationStage.SKU || stage == TemuProductNormalizationStage.ALL) {
            collectSkuIssues(body, issues);
        }
        if (stage.includesOption()) {
            collectOptionIssues(body, categoryTemplate, issues);
        }
        return issues;
    }

    public static String formatSummary(List<TemuProductNormalizationIssue> issues) {
        // Example: two issues give the header with count 2, then " | [basic] catId: …" and " |
        // [sku] skuList[1]: …". An empty list gives only the header with count 0.
        StringBuilder sb = new StringBuilder("상품 등록 정규화 검증 실패 " + issues.size() + "건");
        for (TemuProductNormalizationIssue issue : issues) {
            sb.append(" | [").append(issue.getStage().wireValue()).append("] ")
                    .append(issue.getField()).append(": ").append(issue.getMessage());
        }
        return sb.toString();
    }

    public static void validateOrThrow(
            Map<String, Object> params, JsonNode categoryTemplate, TemuProductNormalizationStage stage) {
        List<TemuProductNormalizationIssue> issues = collectIssues(params, categoryTemplate, stage);
        // An empty list means the request passed every selected stage; otherwise all issues travel
        // together in one exception.
        if (!issues.isEmpty()) {
            throw new TemuProductNormalizationException(issues);
        }
    }

    public static Map<String, Object> buildGuide() {
        Map<String, Object> guide = new LinkedHashMap<>();
        // Text only: the checks below never read these rules, so changing a check needs a matching
        // edit here.
        guide.put("endpoint", "POST /temu/api/v1/product/validateAddGoodsNormalization?userId=&stage=");
        guide.put("stages", Collections.singletonMap("values", "basic | sku | option | all (기본 all)"));
        Map<String, Object> rules = new LinkedHashMap<>();
        rules.put("basic", "goodsBasic 객체, goodsBasic.goodsName, 양수 catId, goodsDesc "
                + TemuGoodsDescHttpImageRewriter.MAX_GOODS_DESC_LENGTH + "자 이하");
        rules.put("sku", "skuList 1개 이상, SKU마다 addGoods 사전 검증 규칙(무게·부피·가격·이미지 3장·specIdList)");
        rules.put("option", "SKU마다 specIdList 1~2개, 같은 조합의 SKU 중복 금지, 카테고리 템플릿에 specId 가 있으면 그 값만 허용");
        rules.put("all", "basic + sku + option");
        guide.put("rules", rules);
        guide.put("metaFields", "최상위 mlink* 키는 M-Link 관리용으로 검증·전송에서 제외");
        guide.put("response", "valid, stage, message, issues[{stage, field, message}]");
        return guide;
    }

    private static void collectBasicIssues(Map<String, Object> params, List<TemuProductNormalizationIssue> issues) {
        TemuProductNormalizationStage stage = TemuProductNormalizationStage.BASIC;
        // A non-map goodsBasic, such as a string, counts as missing.
        Map<String, Object> goodsBasic = asMap(params.get("goodsBasic"));
        if (goodsBasic == null) {
            issues.add(new TemuProductNormalizationIssue(stage, "goodsBasic", "goodsBasic 객체가 필요합니다."));
            // The empty map lets the catId and goodsDesc lookups fall back to the top-level keys.
            goodsBasic = Collections.emptyMap();
        } else if (isBlank(goodsBasic.get("goodsName"))) {
            issues.add(new TemuProductNormalizationIssue(stage, "goodsBasic.goodsName", "goodsName 이 필요합니다."));
        }
        // goodsBasic wins whenever it holds the key, even with a null value: goodsBasic {catId:
        // null} with a top-level catId of 12 still reports catId.
        Object catId = goodsBasic.containsKey("catId") ? goodsBasic.get("catId") : params.get("catId");
        if (!isPositiveInteger(catId)) {
            issues.add(new TemuProductNormalizationIssue(stage, "catId", "양수 catId 가 필요합니다. 현재: " + catId));
        }
        Object goodsDesc = goodsBasic.containsKey("goodsDesc") ? goodsBasic.get("goodsDesc") : params.get("goodsDesc");
        // The length is the UTF-16 char count of the string form; a null goodsDesc is not checked.
        if (goodsDesc != null
                && String.valueOf(goodsDesc).length() > TemuGoodsDescHttpImageRewriter.MAX_GOODS_DESC_LENGTH) {
            issues.add(new TemuProductNormalizationIssue(stage, "goodsDesc", "goodsDesc 는 "
                    + TemuGoodsDescHttpImageRewriter.MAX_GOODS_DESC_LENGTH + "자 이하여야 합니다. 현재: "
                    + String.valueOf(goodsDesc).length()));
        }
    }

    private static void collectSkuIssues(Map<String, Object> params, List<TemuProductNormalizationIssue> issues) {
        List<?> skuList = params.get("skuList") instanceof List ? (List<?>) params.get("skuList") : null;
        if (skuList == null || skuList.isEmpty()) {
            issues.add(new TemuProductNormalizationIssue(TemuProductNormalizationStage.SKU, "skuList",
                    "skuList 에 SKU가 1개 이상 필요합니다."));
            // Returning here skips the per-SKU loop; the option stage then sees an empty list and
            // adds nothing more.
            return;
        }
        for (int i = 0; i < skuList.size(); i++) {
            // Each SKU is wrapped in its own one-SKU request that carries the shared goodsProperty
            // and goodsProperties. The exception-based addGoods validator therefore reports on
            // every SKU, not just the first failing one, and each SKU adds at most one issue.
            Map<String, Object> single = new LinkedHashMap<>();
            single.put("goodsProperty", params.get("goodsProperty"));
            single.put("goodsProperties", params.get("goodsProperties"));
            single.put("skuList", Collections.singletonList(skuList.get(i)));
            try {
                TemuAddGoodsRequestValidator.validate(single);
            } catch (TemuApiException ex) {
                issues.add(new TemuProductNormalizationIssue(TemuProductNormalizationStage.SKU, "skuList[" + i + "]",
                        ex.getMessage().replace("skuList[0]", "skuList[" + i + "]")));
            }
        }
    }

    private static void collectOptionIssues(
            Map<String, Object> params, JsonNode categoryTemplate, List<TemuProductNormalizationIssue> issues) {
        TemuProductNormalizationStage stage = TemuProductNormalizationStage.OPTION;
        // The allowed ids are every "specId" value found anywhere in the template tree, taken as
        // text. With no template, or a template without specId fields, the set stays empty and
        // membership is not checked.
        Set<String> templateSpecIds = new HashSet<>();
        if (categoryTemplate != null) {
            for (JsonNode specId : categoryTemplate.findValues("specId")) {
                templateSpecIds.add(specId.asText());
            }
        }
        // A missing or non-list skuList gives no option issues; the SKU stage reports that case.
        List<?> skuList = params.get("skuList") instanceof List ? (List<?>) params.get("skuList") : Collections.emptyList();
        Set<String> combinations = new HashSet<>();
        for (int i = 0; i < skuList.size(); i++) {
            String field = "skuList[" + i + "].specIdList";
            Map<String, Object> sku = asMap(skuList.get(i));
            List<?> specIdList = sku != null && sku.get("specIdList") instanceof List
                    ? (List<?>) sku.get("specIdList") : null;
            // A SKU that fails this count check is skipped entirely, so it takes no part in the
            // template or duplicate checks.
            if (specIdList == null || specIdList.isEmpty() || specIdList.size() > 2) {
                issues.add(new TemuProductNormalizationIssue(stage, field, "specIdList 는 1~2개의 specId 여야 합니다."));
                continue;
            }
            List<String> combination = new ArrayList<>();
            for (Object specId : specIdList) {
                combination.add(String.valueOf(specId));
                // Ids compare as text, so a numeric 5 in the request matches a template value 5.
                // Each id missing from the template adds its own issue.
                if (!templateSpecIds.isEmpty() && !templateSpecIds.contains(String.valueOf(specId))) {
                    issues.add(new TemuProductNormalizationIssue(stage, field,
                            "specId=" + specId + " 는 카테고리 템플릿에 없는 값입니다."));
                }
            }
            // Sorting makes order irrelevant: [7, 3] and [3, 7] both become [3, 7], and the second
            // is reported as a duplicate. The sort is by string, so "10" comes before "9".
            Collections.sort(combination);
            if (!combinations.add(combination.toString())) {
                issues.add(new TemuProductNormalizationIssue(stage, field,
                        "specIdList 조합 " + combination + " 이 다른 SKU와 중복됩니다."));
            }
        }
    }

    private static boolean isPositiveInteger(Object value) {
        if (value == null) {
            return false;
        }
        try {
            // Parses the trimmed text as a long: "12" and " 12 " pass, while "0", "-3", "1.5", a
            // Double 12.0 and values beyond long range all fail.
            return Long.parseLong(String.valueOf(value).trim()) > 0;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    private static boolean isBlank(Object value) {
        return value == null || String.valueOf(value).trim().isEmpty();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        // A non-map value, including null, gives null; key and value types are not checked.
        return value instanceof Map ? (Map<String, Object>) value : null;
    }
}
