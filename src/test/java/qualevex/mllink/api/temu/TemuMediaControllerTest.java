/*
 * Checks the Temu media upload endpoints. Simple uploads return a URL ending in the file name and
 * a size equal to the bytes sent. Video uploads optionally create a media record. Image-from-URL
 * fetches refuse private hosts unless a shared property allows them. Two multi-part flows differ
 * in how they track state: the large-video flow keys its parts by the uploadSign that init
 * returns, while the COS large-file flow relies on a session that init opens and complete closes.
 * The upload helper builds multipart requests of zero-filled bytes of a chosen size.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import qualevex.mllink.MllinkTestSupport;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.exception.TemuApiException;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.test.web.servlet.request.MockMultipartHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.multipart;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class TemuMediaControllerTest extends MllinkTestSupport {

    private static final String M = "/temu/api/v1/media/";

    /**
     * Shared configuration bean whose private-host switch one test turns on and must restore.
     */
    @Autowired
    private TemuProperties temuProperties;

    @Test
    void simpleUploadsCarryAnIssuedSign() throws Exception {
        // The issued signature always starts with "upload-sign-".
        assertThat(postJson(M + "getGallerySignature?userId=seller", "{}").at("/result/signature").asText())
                .startsWith("upload-sign-");

        // 1234 zero bytes named photo.jpg must come back as a URL ending /photo.jpg with size
        // 1234.
        JsonNode image = call(upload("uploadImage", "file", "photo.jpg", 1234));
        assertThat(image.at("/result/url").asText()).endsWith("/photo.jpg");
        assertThat(image.at("/result/size").asInt()).isEqualTo(1234);
        assertThat(call(upload("uploadGeneralFile", "file", "manual.pdf", 10)).at("/result/size").asInt()).isEqualTo(10);
    }

    @Test
    void videoUploadCreatesTheMediaRecordOnlyWhenAsked() throws Exception {
        JsonNode withMedia = call(upload("uploadVideo", "file", "clip.mp4", 2048));
        // Without createMedia the endpoint also creates a media record, and that record's videoUrl
        // is the URL the upload returned.
        assertThat(withMedia.at("/media/result/params/videoUrl").asText()).isEqualTo(withMedia.at("/result/url").asText());

        // With createMedia=false only the upload result is returned and no media key appears.
        JsonNode plain = call(upload("uploadVideo", "file", "clip.mp4", 2048).param("createMedia", "false"));
        assertThat(plain.at("/result/size").asInt()).isEqualTo(2048);
        assertThat(plain.has("media")).isFalse();
    }

    @Test
    void imageFromUrlIsFetchedFirst() throws Exception {
        // Local server on a free port (port 0) that answers every /img/ path with 300 zero bytes.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/img/", exchange -> {
            exchange.sendResponseHeaders(200, 300);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[300]);
            }
        });
        images.start();
        // The ?v=1 query is dropped when the file name is taken, so the uploaded URL ends in
        // /cat.png.
        String url = "http://127.0.0.1:" + images.getAddress().getPort() + "/img/cat.png?v=1";
        assertThat(refused(post(M + "uploadImageFromUrl?userId=seller").param("imageUrl", url)))
                .hasMessage("내부 주소의 이미지는 가져올 수 없습니다. host=127.0.0.1");
        // The finally block switches the setting back and stops the server even if an assertion
        // fails, so the shared bean keeps its default.
        temuProperties.setImageFetchAllowPrivateHosts(true);
        try {
            JsonNode byQuery = call(post(M + "uploadImageFromUrl?userId=seller").param("imageUrl", url));
            assertThat(byQuery.at("/result/url").asText()).endsWith("/cat.png");
            assertThat(byQuery.at("/result/size").asInt()).isEqualTo(300);
            // The image URL may also come in a JSON body instead of the query parameter.
            assertThat(postJson(M + "uploadImageFromUrl?userId=seller", "{\"imageUrl\":\"" + url + "\"}")
                    .at("/result/size").asInt()).isEqualTo(300);
        } finally {
            temuProperties.setImageFetchAllowPrivateHosts(false);
            images.stop(0);
        }
        // With no imageUrl in either place, the request is refused with the exact message.
        assertThat(refused(post(M + "uploadImageFromUrl?userId=seller")))
                .hasMessage("imageUrl is required (query param or JSON body).");
    }

    @Test
    void largeVideoIsUploadedInPartsKeyedByItsSign() throws Exception {
        // init returns the uploadSign that every part and the complete call must carry.
        String sign = postJson(M + "videoLarge/init?userId=seller", "{\"fileName\":\"long.mp4\"}").get("uploadSign").asText();
        for (int part = 1; part <= 2; part++) {
            call(upload("videoLarge/part", "partFile", "long.mp4", 100).param("uploadSign", sign).param("partNum", "" + part));
        }
        JsonNode done = call(post(M + "videoLarge/complete?userId=seller").param("uploadSign", sign));
        // Two parts of 100 bytes each add up to the reported size of 200.
        assertThat(done.at("/result/size").asInt()).isEqualTo(200);

        // Completing the same sign again is refused because complete closed that upload. The
        // refusal is expected to be a TemuApiException, so the cast fails the test on any other
        // type.
        Throwable noUpload = refused(post(M + "videoLarge/complete?userId=seller").param("uploadSign", sign));
        assertThat(((TemuApiException) noUpload).getTemuErrorMsg()).contains("no upload is open");
    }

    @Test
    void cosLargeFileKeepsTheSessionInitOpened() throws Exception {
        // Parts sent before cosLarge/init are refused, because no session is open yet.
        assertThat(refused(upload("cosLarge/part", "partFile", "big.zip", 10).param("totalPartNum", "2").param("partNum", "1")))
                .hasMessageContaining("열린 COS 대용량 업로드가 없습니다");

        postJson(M + "cosLarge/init?userId=seller", "{\"fileName\":\"big.zip\"}");
        for (int part = 1; part <= 2; part++) {
            call(upload("cosLarge/part", "partFile", "big.zip", 64).param("totalPartNum", "2").param("partNum", "" + part));
        }
        // Two parts of 64 bytes give 128. A second complete is then refused, since the session
        // closed and init must run again.
        assertThat(call(post(M + "cosLarge/complete?userId=seller")).at("/result/size").asInt()).isEqualTo(128);
        assertThat(refused(post(M + "cosLarge/complete?userId=seller"))).hasMessageContaining("cosLarge/init 을 먼저");
    }

    @Test
    void uploadGuideListsTheGaleriePaths() throws Exception {
        // The guide text must name the Galerie store_image and cos_large_file completion paths.
        assertThat(getJson(M + "uploadGuide").toString()).contains("/api/galerie/v3/store_image")
                .contains("/api/galerie/cos_large_file/upload_complete");
    }

    /**
     * Builds a multipart POST to the endpoint under the media path with userId=seller. The file
     * goes in the named form field as octet-stream zero bytes of the given size, and callers can
     * still add params.
     */
    private static MockMultipartHttpServletRequestBuilder upload(String endpoint, String field, String name, int size) {
        return (MockMultipartHttpServletRequestBuilder) multipart(M + endpoint + "?userId=seller")
                .file(new MockMultipartFile(field, name, MediaType.APPLICATION_OCTET_STREAM_VALUE, new byte[size]));
    }
}
