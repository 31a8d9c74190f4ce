/*
 * Exposes HTTP endpoints under /temu/api/v1/media that turn request parameters, multipart files
 * and optional JSON bodies into calls on TemuMediaUploadService, returning its JsonNode reply
 * unchanged. TemuApiService is used only to turn a raw JSON body into a parameter map before
 * delegating. Three upload styles are offered: single-request uploads of images, videos and
 * general files; a large-video flow split into init, part and complete calls; and a COS large-file
 * flow with the same three steps. The controller keeps no state between calls, so each step is
 * sent with its own userId and upload parameters.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.client.temu.TemuGalerieUploadGuide;
import qualevex.mllink.service.temu.TemuApiService;
import qualevex.mllink.service.temu.TemuMediaUploadService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

@Slf4j
@RestController
@RequestMapping("/temu/api/v1/media")
@RequiredArgsConstructor
@Validated
public class TemuMediaController {

    /**
     * Both services arrive through the Lombok-generated constructor over the final fields; the
     * controller holds no other state.
     */
    private final TemuMediaUploadService temuMediaUploadService;
    private final TemuApiService temuApiService;

    @GetMapping("uploadGuide")
    public Map<String, Object> uploadGuide() {
        // Static description returned as is; no service is called and no userId is read.
        return TemuGalerieUploadGuide.spec();
    }

    @PostMapping("getGallerySignature")
    public JsonNode getGallerySignature(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        // The body is optional; when it is absent Spring passes null here, and whatever
        // parseParams makes of that is what the service receives.
        Map<String, Object> params = temuApiService.parseParams(json);
        return temuMediaUploadService.getGallerySignature(userId, params);
    }

    @PostMapping("uploadImage")
    public JsonNode uploadImage(
            @RequestParam("userId") String userId,
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "uploadFileType", required = false) Integer uploadFileType) throws IOException {
        // Only the byte size from MultipartFile.getSize is logged, never the content; a missing
        // file part is rejected by Spring before this line because the parameter is required.
        log.info("Temu media uploadImage userId={} size={}", userId, file.getSize());
        // uploadFileType is passed through as null when the query omits it; the controller applies
        // no default.
        return temuMediaUploadService.uploadImage(userId, file, uploadFileType);
    }

    @PostMapping("uploadImageFromUrl")
    public JsonNode uploadImageFromUrl(
            @RequestParam("userId") String userId,
            @RequestParam(value = "imageUrl", required = false) String imageUrl,
            @RequestParam(value = "uploadFileType", required = false) Integer uploadFileType,
            @RequestBody(required = false) String json) throws IOException {
        // Unlike the other endpoints this reads the body through parseParamsIfJson, since the body
        // is only a fallback source for imageUrl; resolveImageUrl checks the resulting map for
        // null.
        Map<String, Object> params = temuApiService.parseParamsIfJson(json);
        // A blank or missing imageUrl query parameter falls through to the body, and failing both
        // the call ends with IllegalArgumentException before anything is logged or uploaded.
        String resolvedUrl = resolveImageUrl(imageUrl, params);
        log.info("Temu media uploadImageFromUrl userId={} imageUrl={}", userId, resolvedUrl);
        return temuMediaUploadService.uploadImageFromUrl(userId, resolvedUrl, uploadFileType);
    }

    @PostMapping("uploadVideo")
    public JsonNode uploadVideo(
            @RequestParam("userId") String userId,
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "uploadFileType", required = false) Integer uploadFileType,
            @RequestParam(value = "createMedia", defaultValue = "true") boolean createMedia) throws IOException {
        // createMedia defaults to true when omitted, so only an explicit false reaches the service
        // as false.
        log.info("Temu media uploadVideo userId={} size={}", userId, file.getSize());
        return temuMediaUploadService.uploadVideo(userId, file, uploadFileType, createMedia);
    }

    @PostMapping("uploadGeneralFile")
    public JsonNode uploadGeneralFile(
            @RequestParam("userId") String userId,
            @RequestParam("file") MultipartFile file,
            @RequestParam(value = "uploadFileType", required = false) Integer uploadFileType) throws IOException {
        log.info("Temu media uploadGeneralFile userId={} size={}", userId, file.getSize());
        return temuMediaUploadService.uploadGeneralFile(userId, file, uploadFileType);
    }

    @PostMapping("videoLarge/init")
    public JsonNode initLargeVideoUpload(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        // Starts the large-video flow; the controller neither generates nor stores an uploadSign,
        // so part and complete receive it as a request parameter from the client.
        return temuMediaUploadService.initLargeVideoUpload(userId, temuApiService.parseParams(json));
    }

    @PostMapping("videoLarge/part")
    public JsonNode uploadLargeVideoPart(
            @RequestParam("userId") String userId,
            @RequestParam("uploadSign") String uploadSign,
            @RequestParam("partNum") int partNum,
            @RequestParam(value = "galerieBaseUrl", required = false) String galerieBaseUrl,
            @RequestParam("partFile") MultipartFile partFile) throws IOException {
        // partNum is a primitive int, so a missing or non-numeric value is rejected by Spring's
        // binding before the method runs; galerieBaseUrl is null when omitted. The service
        // argument order puts the file before uploadSign.
        return temuMediaUploadService.uploadLargeVideoPart(userId, partFile, uploadSign, partNum, galerieBaseUrl);
    }

    @PostMapping("videoLarge/complete")
    public JsonNode completeLargeVideoUpload(
            @RequestParam("userId") String userId,
            @RequestParam("uploadSign") String uploadSign,
            @RequestParam(value = "galerieBaseUrl", required = false) String galerieBaseUrl) throws IOException {
        // Finishes the large-video flow named by uploadSign; as with each part, galerieBaseUrl is
        // optional and forwarded as null when absent.
        return temuMediaUploadService.completeLargeVideoUpload(userId, uploadSign, galerieBaseUrl);
    }

    @PostMapping("cosLarge/init")
    public JsonNode initCosLargeFileUpload(
            @RequestParam("userId") String userId,
            @RequestBody(required = false) String json) throws IOException {
        // Starts the COS large-file flow from a parsed JSON body; unlike the video flow, the later
        // part and complete calls take no upload token from the caller.
        return temuMediaUploadService.initCosLargeFileUpload(userId, temuApiService.parseParams(json));
    }

    @PostMapping("cosLarge/part")
    public JsonNode uploadCosLargeFilePart(
            @RequestParam("userId") String userId,
            @RequestParam("totalPartNum") int totalPartNum,
            @RequestParam("partNum") int partNum,
            @RequestParam(value = "uploadFileType", required = false) Integer uploadFileType,
            @RequestParam("partFile") MultipartFile partFile) throws IOException {
        // totalPartNum and partNum are required primitives and are forwarded unchecked; no range
        // check such as partNum <= totalPartNum happens in the controller.
        return temuMediaUploadService.uploadCosLargeFilePart(
                userId, partFile, totalPartNum, partNum, uploadFileType);
    }

    @PostMapping("cosLarge/complete")
    public JsonNode completeCosLargeFileUpload(
            @RequestParam("userId") String userId,
            @RequestParam(value = "uploadFileType", required = false) Integer uploadFileType) throws IOException {
        // Completion carries only userId and the optional uploadFileType.
        return temuMediaUploadService.completeCosLargeFileUpload(userId, uploadFileType);
    }

    /**
     * Picks the image URL: a non-blank query value wins, trimmed; otherwise the body's imageUrl
     * entry is converted with String.valueOf and trimmed. For example query "  " with body
     * {"imageUrl": " a.png "} yields "a.png", while query " b.png " yields "b.png" whatever the
     * body holds.
     */
    private String resolveImageUrl(String queryImageUrl, Map<String, Object> params) {
        if (queryImageUrl != null && !queryImageUrl.trim().isEmpty()) {
            return queryImageUrl.trim();
        }
        if (params != null && params.get("imageUrl") != null) {
            // String.valueOf lets a non-string JSON value through, so a number 42 becomes "42"; a
            // null entry was already skipped by the check above.
            String bodyUrl = String.valueOf(params.get("imageUrl")).trim();
            if (!bodyUrl.isEmpty()) {
                return bodyUrl;
            }
        }
        // Reached when neither source has a non-blank value, including an empty or all-space body
        // entry.
        throw new IllegalArgumentException("imageUrl is required (query param or JSON body).");
    }
}
