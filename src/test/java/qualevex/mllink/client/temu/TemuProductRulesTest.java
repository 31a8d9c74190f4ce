/*
 * Unit tests, without Spring, of static rule helpers for product requests. They cover parsing the
 * normalization stage, resolving the onsale flag, checking second-hand condition grades and
 * checking importDesignation against a site profile. Each rule is tried with accepted values and
 * with values that must throw.
 */
package qualevex.mllink.client.temu;

import java.util.Collections;
import java.util.Map;

import qualevex.mllink.client.temu.normalization.TemuProductNormalizationStage;
import qualevex.mllink.config.temu.TemuSecondHandCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;
import qualevex.mllink.exception.TemuApiException;

import org.junit.jupiter.api.Test;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class TemuProductRulesTest {

    @Test
    void normalizationStages() {
        // A blank stage name falls back to ALL, and "Option" matches in any letter case.
        assertThat(TemuProductNormalizationStage.from(" ")).isEqualTo(TemuProductNormalizationStage.ALL);
        assertThat(TemuProductNormalizationStage.from("Option").includesOption()).isTrue();
        assertThat(TemuProductNormalizationStage.ALL.includesOption()).isTrue();
        assertThat(TemuProductNormalizationStage.SKU.includesOption()).isFalse();
        assertThatThrownBy(() -> TemuProductNormalizationStage.from("price")).isInstanceOf(TemuApiException.class);
    }

    @Test
    void onsaleResolvesFromNumbersNumericStringsAndBooleans() {
        // Booleans, a padded numeric string and a Long are all accepted; only 0 and 1 resolve, so
        // 2 and "yes" throw.
        assertThat(TemuSaleStatusRequestValidator.resolveOnsale(true)).isEqualTo(1);
        assertThat(TemuSaleStatusRequestValidator.resolveOnsale(false)).isZero();
        assertThat(TemuSaleStatusRequestValidator.resolveOnsale(" 1 ")).isEqualTo(1);
        assertThat(TemuSaleStatusRequestValidator.resolveOnsale(0L)).isZero();
        assertThat(TemuSaleStatusRequestValidator.describeAction(0)).isEqualTo("OFF_SALE");
        assertThatThrownBy(() -> TemuSaleStatusRequestValidator.resolveOnsale(2)).isInstanceOf(TemuApiException.class);
        assertThatThrownBy(() -> TemuSaleStatusRequestValidator.resolveOnsale("yes")).isInstanceOf(TemuApiException.class);
    }

    @Test
    void secondHandConditionMustBeACatalogGrade() {
        // A goodsBasic without a condition passes, so the grade is checked only when condition is
        // present.
        TemuSecondHandCatalog.validateAddGoodsParams(goodsBasic("condition", "GOOD"));
        TemuSecondHandCatalog.validateAddGoodsParams(goodsBasic("goodsName", "Mug"));
        assertThatThrownBy(() -> TemuSecondHandCatalog.validateAddGoodsParams(goodsBasic("condition", "MINT")))
                .hasMessageContaining("goodsBasic.condition 값이 올바르지 않습니다");
    }

    @Test
    void importDesignationMustMatchExactlyOnTheUsSiteOnly() {
        TemuSiteRegionCatalog.SiteProfile us = TemuSiteRegionCatalog.findBySiteCode("US").get();
        // With the US profile only the exact text passes; the one-argument overload accepts the
        // lower-case form, so it does not enforce this rule.
        TemuAddGoodsRequestValidator.validate(us, goodsBasic("importDesignation", "Made in USA or Imported"));
        TemuAddGoodsRequestValidator.validate(goodsBasic("importDesignation", "made in usa"));
        assertThatThrownBy(() -> TemuAddGoodsRequestValidator.validate(us, goodsBasic("importDesignation", "made in usa")))
                .hasMessageContaining("importDesignation 값이 올바르지 않습니다");
    }

    /**
     * Builds the immutable nested map {"goodsBasic": {field: value}} that the validators read.
     */
    private static Map<String, Object> goodsBasic(String field, Object value) {
        return Collections.singletonMap("goodsBasic", Collections.singletonMap(field, value));
    }
}
