/*
 * Integration tests for Temu store connection and API calls against the shared test server. They
 * cover the OAuth authorize URL and callback, manual token entry, status and refresh, the config
 * endpoint, region logging, request signing, rate-limit retry and expired tokens. Most tests go
 * through MockMvc, while the signing and rate-limit tests build a TemuApiClient directly with
 * their own properties. The one test that lowers the server's QPS limit restores it in finally.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.Collections;

import qualevex.mllink.MllinkTestSupport;
import qualevex.mllink.client.temu.TemuApiClient;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.config.temu.TemuRegionStartupValidator;
import qualevex.mllink.domain.composit_pk.TemuUserTokenId;
import qualevex.mllink.domain.temu.TemuUserToken;
import qualevex.mllink.exception.TemuApiException;
import qualevex.mllink.repository.temu.TemuUserTokenRepository;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;

@ExtendWith(OutputCaptureExtension.class)
class TemuAuthControllerTest extends MllinkTestSupport {

    @Autowired
    private TemuUserTokenRepository tokenRepository;

    @Autowired
    private TemuRegionStartupValidator regionStartupValidator;

    @Test
    void authorizeUrlCarriesAppKeyEncodedRedirectAndState() throws Exception {
        String url = getJson("/temu/oauth/authorize-url?userId=kim&seq=2&storeName=Kim Shop").get("authorizeUrl").asText();

        assertThat(url).startsWith("https://kr.seller.temu.com/open-platform/client-manage/authorization?appKey=" + APP_KEY)
                .contains("redirect_uri=http%3A%2F%2Flocalhost%3A8082%2Ftemu%2Foauth%2Fcallback");
        // state is read to the end of the URL, so it must be the last parameter. For userId kim
        // and seq 2 the prefix kim:2: is 6 characters long, and the text between it and the last
        // '.' is the store name in URL-safe Base64.
        String state = url.substring(url.indexOf("state=") + 6);
        assertThat(state).startsWith("kim:2:");
        assertThat(new String(Base64.getUrlDecoder().decode(state.substring(6, state.lastIndexOf('.'))), StandardCharsets.UTF_8))
                .isEqualTo("Kim Shop");
    }

    @Test
    void callbackExchangesCodeStoresTokenAndSuccessShowsStore() throws Exception {
        String url = getJson("/temu/oauth/authorize-url?userId=kim&seq=3&storeName=Kim Shop").get("authorizeUrl").asText();
        // Uses seq 3 so this token is kept apart from the seller row created before each test.
        String state = url.substring(url.indexOf("state=") + 6);
        mvc.perform(get("/temu/oauth/callback").param("code", "auth-code").param("state", state).param("app_key", APP_KEY))
                .andExpect(redirectedUrl("http://localhost:8082/temu/oauth/success?userId=kim&seq=3"));

        JsonNode success = getJson("/temu/oauth/success?userId=kim&seq=3");
        assertThat(success.get("connected").asBoolean()).isTrue();
        assertThat(success.get("storeName").asText()).isEqualTo("Kim Shop");
        assertThat(tokenRepository.findById(new TemuUserTokenId("kim", 3)).get().getAccessToken()).startsWith("stub-token-");

        // The same signed state is reused to show that the callback rejects a foreign app_key, and
        // that editing the userId part of the state breaks its signature.
        assertThat(refused(get("/temu/oauth/callback").param("code", "c").param("state", state).param("app_key", "other")))
                .hasMessageContaining("app_key does not match");
        assertThat(refused(get("/temu/oauth/callback").param("code", "c").param("state", state.replace("kim:", "victim:"))))
                .hasMessage("OAuth state의 서명이 올바르지 않습니다.");
    }

    @Test
    void manualTokenIsVerifiedWithTemuBeforeItIsStored() throws Exception {
        // The reply reports the database as token source and includes a scope list containing
        // bg.local.goods.add.
        JsonNode status = postJson("/temu/oauth/manual-token",
                "{\"userId\":\"manual\",\"seq\":1,\"accessToken\":\"" + STORE_TOKEN + "\"}");
        assertThat(status.get("connected").asBoolean()).isTrue();
        assertThat(status.get("tokenSource").asText()).isEqualTo("DB");
        assertThat(status.get("apiScopeList").asText()).contains("bg.local.goods.add");

        // A blank token is refused with a plain message. A token the Temu server does not know is
        // refused with Temu's own error code, carried on TemuApiException.
        assertThat(refusedPost("/temu/oauth/manual-token", "{\"userId\":\"manual\",\"accessToken\":\" \"}"))
                .hasMessage("accessToken is required.");
        assertThat(((TemuApiException) refusedPost("/temu/oauth/manual-token",
                "{\"userId\":\"manual\",\"accessToken\":\"forged\"}")).getTemuErrorCode()).isEqualTo(3000031);
    }

    @Test
    void statusAndRefreshForStoredAndUnknownStores() throws Exception {
        // status without seq finds seller's seq 1 row, and refresh must leave expiresAt equal to
        // the value status showed.
        JsonNode stored = getJson("/temu/oauth/status?userId=seller");
        assertThat(stored.get("storeName").asText()).isEqualTo("Seller");
        JsonNode refreshed = getJson("/temu/oauth/refresh?userId=seller&seq=1");
        assertThat(refreshed.get("connected").asBoolean()).isTrue();
        assertThat(refreshed.get("expiresAt")).as("the expiry Temu reports").isEqualTo(stored.get("expiresAt"));

        JsonNode unknown = getJson("/temu/oauth/status?userId=nobody");
        assertThat(unknown.get("connected").asBoolean()).isFalse();
        assertThat(unknown.get("tokenSource").asText()).isEqualTo("NONE");
        // No seq is given, yet the message shows seq=1, the value used by default.
        assertThat(refused(get("/temu/oauth/refresh").param("userId", "nobody")))
                .hasMessage("Temu token not found for userId=nobody, seq=1");
    }

    @Test
    void configReturnsEverySection() throws Exception {
        JsonNode config = getJson("/temu/oauth/config");

        // Each listed section must be present and non-empty; size() counts object fields or array
        // elements.
        for (String section : new String[]{"commonParameters", "availableGateways", "regionSites", "rateLimit",
                "productPublishGuide", "productUpdateGuide", "productListingGuide", "inventoryManagementGuide",
                "priceManagementGuide", "webhookIntegrationGuide", "brazilSiteGuide", "mediaUploadGuide",
                "productPublishIssuesGuide", "productAttributesGuide", "siteRulesGuide", "secondHandGuide",
                "orderManagementGuide", "orderRegionCatalog", "siteRegionModelGuide", "siteRegionModel"}) {
            assertThat(config.get(section)).as(section).isNotNull();
            assertThat(config.get(section).size()).as(section).isPositive();
        }
        // Matches the gateway URL with /openapi/router removed.
        assertThat(config.get("galerieBaseUrl").asText()).isEqualTo("http://127.0.0.1:" + TEMU.port());
        assertThat(config.get("recommendedGatewayUrl").asText()).isEqualTo("https://openapi-b-global.temu.com/openapi/router");
    }

    @Test
    void regionCheckLogsSitesAndWarnsOnAnotherGateway(CapturedOutput output) {
        // Called directly so its log lines land in the captured output. The gateway points at the
        // local server, so it differs from the recommended one and must produce the warning.
        regionStartupValidator.validateGatewayForRegion();

        assertThat(output).contains("Temu region=GLOBAL sites=[CA, AU, MX, JP, KR, BE, BR]")
                .contains("temu.gateway-url (" + gatewayUrl() + ") differs from recommended for region GLOBAL");
    }

    @Test
    void callsAreSignedAndGatewayErrorsKeepTheirCode() throws Exception {
        JsonNode reached = postJson("/temu/api/v1/product/getCategoryList?userId=seller", "{}");
        assertThat(reached.at("/result/type").asText()).isEqualTo("bg.local.goods.cats.get");

        // A secret with one extra character makes the server reject the sign with code 3000001 and
        // a hint mentioning sign. A correct sign with an unknown token gives 3000031, the same
        // code as the forged manual token above.
        TemuApiException badSign = assertThrows(TemuApiException.class,
                () -> client(APP_SECRET + "x", 0, 0).execute("bg.local.goods.cats.get", Collections.emptyMap(), STORE_TOKEN));
        assertThat(badSign.getTemuErrorCode()).isEqualTo(3000001);
        assertThat(badSign.getHint()).contains("sign");
        TemuApiException unknownToken = assertThrows(TemuApiException.class,
                () -> client(APP_SECRET, 0, 0).execute("bg.local.goods.cats.get", Collections.emptyMap(), "unknown"));
        assertThat(unknownToken.getTemuErrorCode()).isEqualTo(3000031);
    }

    @Test
    void signIsMd5OfSortedParamsWrappedInSecret() {
        // The input mixes an existing sign entry, a nested map and keys inserted out of order, so
        // the fixed expected hash pins how all three are handled.
        java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
        params.put("sign", "ignored");
        params.put("c", Collections.singletonMap("k", "v"));
        params.put("b", "2");
        params.put("a", 1);

        assertThat(TemuApiClient.sign(params, "s")).isEqualTo("11915C41264244BD8797BCE9F0A5993A");
    }

    @Test
    void rateLimitAnswerIsRetriedAfterTheDelay() throws Exception {
        // QPS 1 makes back-to-back calls exceed the limit. The retrying client (retryMaxAttempts
        // 3, 1000 ms delay) must still succeed three times, and the server's rate-limited count
        // proves at least one call was refused.
        TEMU.setQpsLimit(1);
        try {
            int before = TEMU.rateLimitedCount();
            TemuApiClient retrying = client(APP_SECRET, 3, 1000);
            for (int i = 0; i < 3; i++) {
                assertThat(retrying.execute("bg.local.goods.cats.get", Collections.emptyMap(), STORE_TOKEN)
                        .path("success").asBoolean()).isTrue();
            }
            assertThat(TEMU.rateLimitedCount()).isGreaterThan(before);

            // Without retries, five quick calls must hit the limit and surface code 4000004.
            TemuApiClient noRetry = client(APP_SECRET, 0, 0);
            TemuApiException limited = assertThrows(TemuApiException.class, () -> {
                for (int i = 0; i < 5; i++) {
                    noRetry.execute("bg.local.goods.cats.get", Collections.emptyMap(), STORE_TOKEN);
                }
            });
            assertThat(limited.getTemuErrorCode()).isEqualTo(4000004);
        } finally {
            // Reset to 0 in finally so a failed assertion does not leave the shared server at QPS
            // 1 for later tests.
            TEMU.setQpsLimit(0);
        }
    }

    @Test
    void expiredTokenIsRefusedAndShownExpired() throws Exception {
        // Saved straight through the repository with an expiry one minute in the past, so no
        // endpoint touches the row first.
        tokenRepository.save(TemuUserToken.builder().id(new TemuUserTokenId("expired", 1))
                .accessToken(STORE_TOKEN).expiresAt(LocalDateTime.now().minusMinutes(1)).build());

        assertThat(getJson("/temu/oauth/status?userId=expired").get("expired").asBoolean()).isTrue();
        // Status only reports the expiry, while an API call for the same store is refused with the
        // expiry message.
        assertThat(refusedPost("/temu/api/v1/product/getCategoryList?userId=expired", "{}"))
                .hasMessage("Temu access token expired for userId=expired, seq=1");
    }

    /**
     * Builds a client outside Spring, so only these properties apply. rateLimitQps 100 is set in
     * the client's own properties, separate from the server's QPS limit.
     */
    private static TemuApiClient client(String appSecret, int retryMaxAttempts, long retryDelayMs) {
        TemuProperties properties = new TemuProperties();
        properties.setGatewayUrl(gatewayUrl());
        properties.setAppKey(APP_KEY);
        properties.setAppSecret(appSecret);
        properties.setRateLimitQps(100);
        properties.setRateLimitRetryMaxAttempts(retryMaxAttempts);
        properties.setRateLimitRetryDelayMs(retryDelayMs);
        return new TemuApiClient(properties);
    }
}
