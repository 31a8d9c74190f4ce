/*
 * Names the normalization check stages, with ALL meaning every stage. from parses request text,
 * trimming it and ignoring case, so " Sku " gives SKU, blank gives ALL and anything else throws.
 * wireValue gives the lowercase form used in issue output.
 */
package qualevex.mllink.client.temu.normalization;

import qualevex.mllink.exception.TemuApiException;

/**
 * addGoods 정규화 검증 단계.
 */
public enum TemuProductNormalizationStage {
    BASIC,
    SKU,
    OPTION,
    ALL;

    /** 빈 값은 ALL, 알 수 없는 값은 거부. */
    public static TemuProductNormalizationStage from(String value) {
        if (value == null || value.trim().isEmpty()) {
            return ALL;
        }
        for (TemuProductNormalizationStage stage : values()) {
            if (stage.name().equalsIgnoreCase(value.trim())) {
                return stage;
            }
        }
        throw new TemuApiException("stage 는 basic, sku, option, all 중 하나여야 합니다. 현재: " + value);
    }

    public boolean includesOption() {
        return this == OPTION || this == ALL;
    }

    public String wireValue() {
        return name().toLowerCase();
    }
}
