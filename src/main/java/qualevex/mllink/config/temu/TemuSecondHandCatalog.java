/*
 * Defines the allowed condition grades for second-hand goods and checks goodsBasic.condition
 * against them. guideSpec describes the rule, and validateAddGoodsParams enforces it, throwing
 * only when a condition is present and not one of the grades.
 */
package qualevex.mllink.config.temu;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import qualevex.mllink.exception.TemuApiException;

/**
 * 중고 상품 상태 등급 — addGoods/updateGoods 의 goodsBasic.condition.
 */
public final class TemuSecondHandCatalog {

    public static final String CONDITION_FIELD = "condition";

    /**
     * Kept in listed order, which is also the order shown in guide output and error text.
     */
    public static final List<String> CONDITION_GRADES = Collections.unmodifiableList(
            Arrays.asList("LIKE_NEW", "VERY_GOOD", "GOOD", "ACCEPTABLE"));

    private TemuSecondHandCatalog() {
    }

    public static Map<String, Object> guideSpec() {
        Map<String, Object> guide = new LinkedHashMap<>();
        guide.put("field", "goodsBasic." + CONDITION_FIELD);
        guide.put("grades", CONDITION_GRADES);
        guide.put("rule", "중고 상품이면 goodsBasic.condition 에 등급 중 하나를 정확히 입력합니다. 없으면 검사하지 않습니다.");
        guide.put("validatedBy", Arrays.asList(
                "POST /temu/api/v1/product/addGoods",
                "POST /temu/api/v1/product/validateAddGoods",
                "POST /temu/api/v1/product/validateUpdateGoods"));
        return guide;
    }

    @SuppressWarnings("unchecked")
    public static void validateAddGoodsParams(Map<String, Object> params) {
        // There is nothing to check when params is null or goodsBasic is missing or not a map.
        if (params == null || !(params.get("goodsBasic") instanceof Map)) {
            return;
        }
        Object condition = ((Map<String, Object>) params.get("goodsBasic")).get(CONDITION_FIELD);
        // The match is exact and case-sensitive on the string form: "GOOD" passes, "good" and
        // "Good " are rejected, and a null condition is skipped.
        if (condition != null && !CONDITION_GRADES.contains(String.valueOf(condition))) {
            throw new TemuApiException("goodsBasic.condition 값이 올바르지 않습니다: \"" + condition
                    + "\". 허용값: " + CONDITION_GRADES);
        }
    }
}
