/*
 * Uploads images, videos and other files to Temu's Galerie host as multipart POSTs. Each upload
 * first asks the gateway for a gallery signature for an upload file type, then sends that
 * signature as the upload_sign form field alongside the file bytes. The JSON reply must carry
 * success true. Large videos go through init, part and complete calls, and the caller carries the
 * sign returned by init. COS large files instead keep the sign in memory per user and file type
 * between init and complete. Images given by URL are fetched first through a client whose DNS
 * lookup refuses internal addresses unless configured to allow them.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.exception.TemuApiException;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import okhttp3.Dns;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Temu Galerie 미디어 업로드 — gallery signature 로 받은 upload sign 을 실어 multipart POST.
 */
@Slf4j
@Service
@RequiredArgsConstructor
public class TemuMediaUploadService {

    public static final String IMAGE_PATH = "/api/galerie/v3/store_image";
    public static final String VIDEO_PATH = "/api/galerie/v1/store_video";
    public static final String GENERAL_FILE_PATH = "/api/galerie/general_file";
    public static final String VIDEO_LARGE_INIT_PATH = "/api/galerie/large_file/v1/video/upload_init";
    public static final String VIDEO_LARGE_PART_PATH = "/api/galerie/large_file/v1/video/upload_part";
    public static final String VIDEO_LARGE_COMPLETE_PATH = "/api/galerie/large_file/v1/video/upload_complete";
    public static final String COS_LARGE_INIT_PATH = "/api/galerie/cos_large_file/upload_init";
    public static final String COS_LARGE_PART_PATH = "/api/galerie/cos_large_file/upload_part";
    public static final String COS_LARGE_COMPLETE_PATH = "/api/galerie/cos_large_file/upload_complete";

    public static final int IMAGE_FILE_TYPE = 1;
    public static final int VIDEO_FILE_TYPE = 2;
    public static final int GENERAL_FILE_TYPE = 3;

    private static final String GALLERY_SIGNATURE = "bg.local.goods.gallery.signature.get";
    private static final String VIDEO_MEDIA_CREATE = "bg.local.goods.video.media.create";
    private static final MediaType OCTET_STREAM = MediaType.parse("application/octet-stream");

    private final TemuApiService temuApiService;
    private final TemuProperties temuProperties;
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final OkHttpClient httpClient = new OkHttpClient().newBuilder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(120, TimeUnit.SECONDS)
            .build();
    /** 호출자가 준 이미지 주소를 가져오는 client: 내부 주소로 풀리는 host 는 redirect 를 포함해 거부한다. */
    private final OkHttpClient imageFetchClient = httpClient.newBuilder().dns(this::publicAddresses).build();
    /** userId#uploadFileType → COS 대용량 업로드의 upload sign (init 에서 열고 complete 에서 닫음). */
    private final Map<String, String> cosUploads = new ConcurrentHashMap<>();

    public JsonNode getGallerySignature(String userId, Map<String, Object> params) throws IOException {
        return temuApiService.invoke(userId, GALLERY_SIGNATURE, params);
    }

    public JsonNode uploadImage(String userId, MultipartFile file, Integer uploadFileType) throws IOException {
        return uploadFile(userId, IMAGE_PATH, typeOr(uploadFileType, IMAGE_FILE_TYPE),
                file.getOriginalFilename(), file.getBytes());
    }

    public JsonNode uploadImageFromUrl(String userId, String imageUrl, Integer uploadFileType) throws IOException {
        // A non-2xx status or a missing body stops here, with the status and URL in the message. A
        // host that resolves to an internal address fails earlier, because the lookup throws
        // UnknownHostException.
        Request request = new Request.Builder().url(imageUrl).get().build();
        byte[] bytes;
        try (Response response = imageFetchClient.newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new TemuApiException("이미지를 가져오지 못했습니다. HTTP " + response.code() + " url=" + imageUrl);
            }
            bytes = response.body().bytes();
        }
        // The file name is the last path segment without query or fragment: …/img/a.png?v=1#top
        // becomes …/img/a.png and then a.png. A URL ending in / yields an empty name, which is
        // sent as is, because only a null name falls back to "file".
        String fileName = imageUrl.replaceAll("[?#].*$", "");
        fileName = fileName.substring(fileName.lastIndexOf('/') + 1);
        return uploadFile(userId, IMAGE_PATH, typeOr(uploadFileType, IMAGE_FILE_TYPE), fileName, bytes);
    }

    public JsonNode uploadVideo(String userId, MultipartFile file, Integer uploadFileType, boolean createMedia)
            throws IOException {
        JsonNode uploaded = uploadFile(userId, VIDEO_PATH, typeOr(uploadFileType, VIDEO_FILE_TYPE),
                file.getOriginalFilename(), file.getBytes());
        if (!createMedia) {
            return uploaded;
        }
        Map<String, Object> mediaParams = new LinkedHashMap<>();
        // The media call receives result.url from the upload reply. If that field is absent,
        // asText yields an empty string, which is still sent.
        mediaParams.put("videoUrl", uploaded.path("result").path("url").asText());
        // The reply is copied so the media result can be attached under "media" without changing
        // the node returned by the upload.
        ObjectNode withMedia = uploaded.deepCopy();
        withMedia.set("media", temuApiService.invoke(userId, VIDEO_MEDIA_CREATE, mediaParams));
        return withMedia;
    }

    public JsonNode uploadGeneralFile(String userId, MultipartFile file, Integer uploadFileType) throws IOException {
        return uploadFile(userId, GENERAL_FILE_PATH, typeOr(uploadFileType, GENERAL_FILE_TYPE),
                file.getOriginalFilename(), file.getBytes());
    }

    /** 대용량 영상 업로드 시작. 응답의 uploadSign 으로 part / complete 를 호출한다. */
    public JsonNode initLargeVideoUpload(String userId, Map<String, Object> params) throws IOException {
        // uploadFileType in params may be a number or a string and defaults to the video type 2.
        // The same params, including that key, are also sent as form fields.
        String uploadSign = uploadSign(userId, typeOr(params.get("uploadFileType"), VIDEO_FILE_TYPE));
        ObjectNode response = postGalerie(galerieBaseUrl(null), VIDEO_LARGE_INIT_PATH,
                form(uploadSign, params), null, null).deepCopy();
        // The sign is added to the reply because the video part and complete calls take it back
        // from the caller. This service does not store it.
        response.put("uploadSign", uploadSign);
        return response;
    }

    public JsonNode uploadLargeVideoPart(String userId, MultipartFile partFile, String uploadSign, int partNum,
                                         String galerieBaseUrl) throws IOException {
        // A non-blank galerieBaseUrl sends the part to that host. Null or blank falls back to the
        // configured host.
        Map<String, String> fields = form(uploadSign, null);
        fields.put("part_num", String.valueOf(partNum));
        return postGalerie(galerieBaseUrl(galerieBaseUrl), VIDEO_LARGE_PART_PATH, fields,
                partFile.getOriginalFilename(), partFile.getBytes());
    }

    public JsonNode completeLargeVideoUpload(String userId, String uploadSign, String galerieBaseUrl)
            throws IOException {
        return postGalerie(galerieBaseUrl(galerieBaseUrl), VIDEO_LARGE_COMPLETE_PATH, form(uploadSign, null),
                null, null);
    }

    public JsonNode initCosLargeFileUpload(String userId, Map<String, Object> params) throws IOException {
        int uploadFileType = typeOr(params.get("uploadFileType"), GENERAL_FILE_TYPE);
        String uploadSign = uploadSign(userId, uploadFileType);
        JsonNode response = postGalerie(galerieBaseUrl(null), COS_LARGE_INIT_PATH, form(uploadSign, params),
                null, null);
        // The sign is stored only after init succeeds, under userId#type, e.g. seller#3. A second
        // init for the same pair replaces the earlier sign, so later part and complete calls use
        // only the latest one.
        cosUploads.put(cosKey(userId, uploadFileType), uploadSign);
        return response;
    }

    public JsonNode uploadCosLargeFilePart(String userId, MultipartFile partFile, int totalPartNum, int partNum,
                                           Integer uploadFileType) throws IOException {
        // Looks up the sign opened by init. uploadFileType must resolve to the same type used in
        // init (null means 3); otherwise no open upload is found and the call fails before any
        // HTTP request.
        Map<String, String> fields = form(openCosUpload(userId, uploadFileType), null);
        fields.put("part_num", String.valueOf(partNum));
        fields.put("total_part_num", String.valueOf(totalPartNum));
        return postGalerie(galerieBaseUrl(null), COS_LARGE_PART_PATH, fields,
                partFile.getOriginalFilename(), partFile.getBytes());
    }

    public JsonNode completeCosLargeFileUpload(String userId, Integer uploadFileType) throws IOException {
        JsonNode response = postGalerie(galerieBaseUrl(null), COS_LARGE_COMPLETE_PATH,
                form(openCosUpload(userId, uploadFileType), null), null, null);
        // The entry is removed only after the complete call returns success. A failed complete
        // throws first and leaves the sign in place for another attempt.
        cosUploads.remove(cosKey(userId, typeOr(uploadFileType, GENERAL_FILE_TYPE)));
        return response;
    }

    private JsonNode uploadFile(String userId, String path, int uploadFileType, String fileName, byte[] bytes)
            throws IOException {
        // Each small upload fetches a fresh signature first, so every file costs one gateway call
        // plus one Galerie post.
        return postGalerie(galerieBaseUrl(null), path, form(uploadSign(userId, uploadFileType), null),
                fileName, bytes);
    }

    private String uploadSign(String userId, int uploadFileType) throws IOException {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("uploadFileType", uploadFileType);
        // A missing result.signature becomes an empty string through asText(""), which is treated
        // as an error rather than sent.
        String sign = getGallerySignature(userId, params).path("result").path("signature").asText("");
        if (sign.isEmpty()) {
            throw new TemuApiException("gallery signature 응답에 signature 가 없습니다.");
        }
        return sign;
    }

    private String openCosUpload(String userId, Integer uploadFileType) {
        String sign = cosUploads.get(cosKey(userId, typeOr(uploadFileType, GENERAL_FILE_TYPE)));
        if (sign == null) {
            throw new TemuApiException("열린 COS 대용량 업로드가 없습니다. cosLarge/init 을 먼저 호출하세요. userId=" + userId);
        }
        return sign;
    }

    private JsonNode postGalerie(String baseUrl, String path, Map<String, String> fields, String fileName,
                                 byte[] bytes) throws IOException {
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        // Fields are added in map insertion order, followed by the file part when bytes are given.
        fields.forEach(body::addFormDataPart);
        if (bytes != null) {
            body.addFormDataPart("file", fileName == null ? "file" : fileName, RequestBody.create(OCTET_STREAM, bytes));
        }
        Request request = new Request.Builder().url(baseUrl + path).post(body.build()).build();
        try (Response response = httpClient.newCall(request).execute()) {
            // Only the JSON success flag decides the outcome; the HTTP status code is not
            // examined. A missing or false flag is raised through fromGatewayResponse.
            JsonNode json = objectMapper.readTree(response.body() == null ? "" : response.body().string());
            if (!json.path("success").asBoolean(false)) {
                throw TemuApiException.fromGatewayResponse(json);
            }
            return json;
        }
    }

    /** temu.galerie-base-url, 없으면 게이트웨이 URL 에서 /openapi/router 를 뺀 host. */
    private String galerieBaseUrl(String override) {
        // Precedence is a non-blank override, then temu.galerie-base-url, then the gateway URL
        // with /openapi/router removed, e.g. host:8080/openapi/router becomes host:8080.
        if (override != null && !override.trim().isEmpty()) {
            return override.trim();
        }
        String configured = temuProperties.getGalerieBaseUrl();
        if (configured != null && !configured.isEmpty()) {
            return configured;
        }
        return temuProperties.getGatewayUrl().replace("/openapi/router", "");
    }

    /** loopback·사설·link-local 주소는 temu.image-fetch-allow-private-hosts 일 때만 허용. */
    private List<InetAddress> publicAddresses(String host) throws UnknownHostException {
        List<InetAddress> addresses = Dns.SYSTEM.lookup(host);
        for (InetAddress address : addresses) {
            // Every resolved address is checked, so one internal address among several public ones
            // rejects the whole host. Besides the InetAddress flags, the last test catches IPv6
            // unique local addresses in fc00::/7: masking the first byte with 0xfe maps both 0xfc
            // and 0xfd to 0xfc.
            boolean internal = address.isLoopbackAddress() || address.isSiteLocalAddress()
                    || address.isLinkLocalAddress() || address.isAnyLocalAddress()
                    || address instanceof Inet6Address && (address.getAddress()[0] & 0xfe) == 0xfc;
            if (internal && !temuProperties.isImageFetchAllowPrivateHosts()) {
                // Throwing UnknownHostException makes OkHttp fail the call as a lookup failure, so
                // no connection is opened.
                throw new UnknownHostException("내부 주소의 이미지는 가져올 수 없습니다. host=" + host);
            }
        }
        return addresses;
    }

    private static Map<String, String> form(String uploadSign, Map<String, Object> params) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (params != null) {
            params.forEach((key, value) -> fields.put(key, String.valueOf(value)));
        }
        // upload_sign is written after the params, so any caller-supplied upload_sign key is
        // overwritten. Other values are converted with String.valueOf, which turns null into
        // "null".
        fields.put("upload_sign", uploadSign);
        return fields;
    }

    private static int typeOr(Object uploadFileType, int defaultType) {
        // Accepts an Integer or a String, e.g. " 2 " gives 2. Non-numeric text throws
        // NumberFormatException.
        return uploadFileType == null ? defaultType : Integer.parseInt(String.valueOf(uploadFileType).trim());
    }

    private static String cosKey(String userId, int uploadFileType) {
        return userId + "#" + uploadFileType;
    }
}
