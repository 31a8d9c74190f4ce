/*
 * Describes the media upload flow as ordered steps. An upload sign is obtained first, followed by
 * single-shot image, video and general-file uploads and the init, part and complete sequences for
 * large video and COS uploads. Paths and file-type codes come from TemuMediaUploadService
 * constants, so the guide shows that service's values.
 */
package qualevex.mllink.client.temu;

import java.util.LinkedHashMap;
import java.util.Map;

import qualevex.mllink.service.temu.TemuMediaUploadService;

/**
 * Temu Galerie 미디어 업로드 경로와 순서.
 */
public final class TemuGalerieUploadGuide {

    /**
     * Prefix shared by all of the local media endpoints below.
     */
    private static final String M = "/temu/api/v1/media/";

    private TemuGalerieUploadGuide() {
    }

    public static Map<String, Object> spec() {
        // Maps each kind of upload to the service's file-type constant; LinkedHashMap keeps the
        // image, video, generalFile order in the output.
        Map<String, Object> fileTypes = new LinkedHashMap<>();
        fileTypes.put("image", TemuMediaUploadService.IMAGE_FILE_TYPE);
        fileTypes.put("video", TemuMediaUploadService.VIDEO_FILE_TYPE);
        fileTypes.put("generalFile", TemuMediaUploadService.GENERAL_FILE_TYPE);
        return new TemuGuideSteps()
                .add("upload sign 발급", "POST " + M + "getGallerySignature", "bg.local.goods.gallery.signature.get")
                .add("이미지 → " + TemuMediaUploadService.IMAGE_PATH, "POST " + M + "uploadImage | uploadImageFromUrl", null)
                .add("영상 → " + TemuMediaUploadService.VIDEO_PATH + " (createMedia=true 면 미디어 등록)",
                        "POST " + M + "uploadVideo", null)
                .add("일반 파일 → " + TemuMediaUploadService.GENERAL_FILE_PATH, "POST " + M + "uploadGeneralFile", null)
                .add("대용량 영상 init → " + TemuMediaUploadService.VIDEO_LARGE_INIT_PATH, "POST " + M + "videoLarge/init", null)
                .add("대용량 영상 part (uploadSign, partNum) → " + TemuMediaUploadService.VIDEO_LARGE_PART_PATH,
                        "POST " + M + "videoLarge/part", null)
                .add("대용량 영상 complete → " + TemuMediaUploadService.VIDEO_LARGE_COMPLETE_PATH,
                        "POST " + M + "videoLarge/complete", null)
                .add("COS 대용량 init → " + TemuMediaUploadService.COS_LARGE_INIT_PATH, "POST " + M + "cosLarge/init", null)
                .add("COS 대용량 part (totalPartNum, partNum) → " + TemuMediaUploadService.COS_LARGE_PART_PATH,
                        "POST " + M + "cosLarge/part", null)
                .add("COS 대용량 complete → " + TemuMediaUploadService.COS_LARGE_COMPLETE_PATH,
                        "POST " + M + "cosLarge/complete", null)
                .guide("Galerie upload",
                        "host", "temu.galerie-base-url, 없으면 temu.gateway-url 에서 /openapi/router 를 뺀 값",
                        "form", "multipart: upload_sign + file",
                        "uploadFileType", fileTypes);
    }
}
