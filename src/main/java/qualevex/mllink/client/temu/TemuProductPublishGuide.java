/*
 * Describes listing a product as nine ordered steps, from category lookup and templates through
 * image upload and validation to addGoods and a publish status check.
 */
package qualevex.mllink.client.temu;

import java.util.Map;

/**
 * 상품 등록 흐름 — 카테고리·속성 조회부터 addGoods 까지.
 */
public final class TemuProductPublishGuide {

    private TemuProductPublishGuide() {
    }

    public static Map<String, Object> spec() {
        // The two validation steps have no Temu type. The v3 and storeConcurrency notes are extra
        // text entries, and the concurrency limit is named by its property key, not read here.
        return new TemuGuideSteps()
                .add("카테고리 조회", "POST /temu/api/v1/product/getCategoryList", "bg.local.goods.cats.get")
                .add("카테고리 템플릿(속성·spec)", "POST /temu/api/v1/product/getCategoryTemplate", "bg.local.goods.template.get")
                .add("spec ID 생성", "POST /temu/api/v1/product/createSpecId", "bg.local.goods.spec.id.get")
                .add("배송비 템플릿", "POST /temu/api/v1/product/getFreightTemplateList", "bg.freight.template.list.query")
                .add("이미지 업로드", "POST /temu/api/v1/product/uploadImage", "temu.local.goods.image.v2.upload")
                .add("사전 검증", "POST /temu/api/v1/product/validateAddGoods", null)
                .add("정규화 검증", "POST /temu/api/v1/product/validateAddGoodsNormalization", null)
                .add("상품 등록", "POST /temu/api/v1/product/addGoods", "bg.local.goods.add")
                .add("게시 상태 확인", "POST /temu/api/v1/product/getPublishStatus", "bg.local.goods.publish.status.get")
                .guide("Product publish",
                        "v3", "POST /temu/api/v1/product/addGoodsV3 (temu.local.goods.v3.add, goodsBasic + skuList + variations)",
                        "storeConcurrency", "같은 스토어의 addGoods/addGoodsV3 는 temu.store-add-concurrency 건까지 동시 실행");
    }
}
