/*
 * Base class that boots the application against an H2 in-memory database and two HTTP servers
 * started in this JVM, one for the Temu gateway and one for Wemakeprice. It gives subclasses
 * MockMvc helpers that either parse a 200 JSON reply or return the root exception a request threw.
 */
package qualevex.mllink;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

import qualevex.mllink.stubs.TemuOpenPlatformStub;
import qualevex.mllink.stubs.WemakepriceStub;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.http.MediaType;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.RequestBuilder;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * One application context for every test, wired to both stand-ins started in this JVM.
 * The store "seller" (seq 1) is connected with a token the Temu stand-in knows.
 */
@SpringBootTest(properties = {
        "spring.datasource.url=jdbc:h2:mem:mllink;DB_CLOSE_DELAY=-1",
        "temu.app-key=" + MllinkTestSupport.APP_KEY,
        "temu.app-secret=" + MllinkTestSupport.APP_SECRET})
@AutoConfigureMockMvc
public abstract class MllinkTestSupport {

    protected static final String APP_KEY = "test-app-key";
    protected static final String APP_SECRET = "test-app-secret-0123456789";
    protected static final String STORE_TOKEN = "seller-store-token";
    protected static final String WEMAKEPRICE_KEY = "wmp-key";
    protected static final TemuOpenPlatformStub TEMU;
    protected static final WemakepriceStub WEMAKEPRICE;

    static {
        // Runs at class load, so both servers are up and wemarket.host is set before Spring builds
        // the context. Port 0 is passed, and the bound port is read back with port().
        try {
            TEMU = new TemuOpenPlatformStub(0, APP_KEY, APP_SECRET, STORE_TOKEN).start();
            WEMAKEPRICE = new WemakepriceStub(0, WEMAKEPRICE_KEY, new File("stubs/wemakeprice-qna.json")).start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("wemarket.host", "http://127.0.0.1:" + WEMAKEPRICE.port());
    }

    @DynamicPropertySource
    static void gateway(DynamicPropertyRegistry registry) {
        // Registered as a supplier, so the URL uses the Temu server's actual port at context start
        // instead of a fixed value in the properties.
        registry.add("temu.gateway-url", () -> gatewayUrl());
    }

    protected static String gatewayUrl() {
        return "http://127.0.0.1:" + TEMU.port() + "/openapi/router";
    }

    @Autowired
    protected MockMvc mvc;

    protected final ObjectMapper mapper = new ObjectMapper();

    // Runs before every test so seller/seq 1 holds a valid token regardless of what an earlier
    // test changed. DB_CLOSE_DELAY=-1 keeps the in-memory database alive as long as the JVM.
    @BeforeEach
    void connectSeller() throws Exception {
        postJson("/temu/oauth/manual-token",
                "{\"userId\":\"seller\",\"seq\":1,\"storeName\":\"Seller\",\"accessToken\":\"" + STORE_TOKEN + "\"}");
    }

    protected JsonNode postJson(String path, String body) throws Exception {
        return call(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }

    protected JsonNode getJson(String path) throws Exception {
        return call(get(path));
    }

    protected JsonNode call(RequestBuilder request) throws Exception {
        // Fails the test unless the status is 200, and decodes the body as UTF-8 before parsing.
        return mapper.readTree(mvc.perform(request).andExpect(status().isOk())
                .andReturn().getResponse().getContentAsString(StandardCharsets.UTF_8));
    }

    /** The exception that refused the request (what the error page would show). */
    protected Throwable refused(RequestBuilder request) {
        // Relies on MockMvc rethrowing exceptions the application did not turn into a response.
        // The wrappers are stripped down to the deepest cause so tests can check its message.
        Exception ex = assertThrows(Exception.class, () -> mvc.perform(request));
        return NestedExceptionUtils.getMostSpecificCause(ex);
    }

    protected Throwable refusedPost(String path, String body) {
        return refused(post(path).contentType(MediaType.APPLICATION_JSON).content(body));
    }
}
