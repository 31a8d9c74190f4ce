/*
 * Describes the category, property and spec lookups made before listing as eight ordered steps. It
 * also notes the two payload shapes: legacy addGoods with goodsProperties and specIdList, and
 * addGoodsV3 with attributes and variations.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

/**
 * 상품 속성·규격 조회 흐름.
 */
public final class TemuProductAttributesGuide {

    private TemuProductAttributesGuide() {
    }

    public static Map<String, Object> spec() {
        // The brand step names the V2 type. The choice of V1 when brandId is given is recorded
        // only as title text.
        return new TemuGuideSteps()
                .add("카테고리 추천", "POST /temu/api/v1/product/recommendCategories", "bg.local.goods.category.recommend")
                .add("속성 추천", "POST /temu/api/v1/product/recommendProperties", "bg.local.goods.property.get")
                .add("V3 속성", "POST /temu/api/v1/product/getProductAttributes", "temu.local.product.attributes.get")
                .add("V3 variation", "POST /temu/api/v1/product/getProductVariations", "temu.local.product.variation.get")
                .add("사이즈 요소", "POST /temu/api/v1/product/getSizeElements", "bg.local.goods.size.element.get")
                .add("속성 규정 검사", "POST /temu/api/v1/product/checkPropertyCompliance", "bg.local.goods.property.compliance.check")
                .add("브랜드 상표 (brandId 있으면 V1)", "POST /temu/api/v1/product/getBrandTrademark", "temu.local.goods.brand.trademark.V2.get")
                .add("규격 상세", "POST /temu/api/v1/product/getGoodsSpecDetail", "temu.local.goods.spec.info.get")
                .guide("Product attributes",
                        "legacy", "addGoods 는 goodsProperties + skuList[].specIdList",
                        "v3", "addGoodsV3 는 attributes[{name,value[]}] + skuList[].variations[{name,value}]");
    }
}
