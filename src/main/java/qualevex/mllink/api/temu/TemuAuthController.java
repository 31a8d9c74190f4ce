/*
 * Exposes the HTTP endpoints that connect a user's Temu seller account and report on that
 * connection, all under /temu/oauth. The authorize-url and callback endpoints are the two halves
 * of the OAuth flow. The first asks TemuTokenService for a URL that carries a state value. The
 * callback takes that state back, exchanges the code for tokens through the same service, and
 * redirects the browser to the configured success page, which then reads the stored status. Tokens
 * can also be stored by hand or refreshed, and a config endpoint gathers TemuProperties values and
 * static guide specs into one map. The controller holds no mutable state beyond its two injected
 * collaborators.
 */
package qualevex.mllink.api.temu;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import qualevex.mllink.client.temu.TemuBrazilSiteGuide;
import qualevex.mllink.client.temu.TemuCommonParams;
import qualevex.mllink.client.temu.TemuGalerieUploadGuide;
import qualevex.mllink.client.temu.TemuInventoryManagementGuide;
import qualevex.mllink.client.temu.TemuOrderManagementGuide;
import qualevex.mllink.client.temu.TemuPriceManagementGuide;
import qualevex.mllink.client.temu.TemuProductAttributesGuide;
import qualevex.mllink.client.temu.TemuProductListingGuide;
import qualevex.mllink.client.temu.TemuProductPublishGuide;
import qualevex.mllink.client.temu.TemuProductPublishIssuesGuide;
import qualevex.mllink.client.temu.TemuProductUpdateGuide;
import qualevex.mllink.client.temu.TemuRateLimitRules;
import qualevex.mllink.client.temu.TemuSiteRegionModelGuide;
import qualevex.mllink.client.temu.TemuWebhookIntegrationGuide;
import qualevex.mllink.config.temu.TemuEndpointCatalog;
import qualevex.mllink.config.temu.TemuOrderRegionCatalog;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.config.temu.TemuSecondHandCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionCatalog;
import qualevex.mllink.config.temu.TemuSiteRegionModelCatalog;
import qualevex.mllink.dto.temu.TemuAuthorizeUrlResponse;
import qualevex.mllink.dto.temu.TemuManualTokenRequest;
import qualevex.mllink.dto.temu.TemuOAuthStatusResponse;
import qualevex.mllink.service.temu.TemuTokenService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.view.RedirectView;
import org.springframework.web.util.UriComponentsBuilder;

@RestController
@RequestMapping("/temu/oauth")
@RequiredArgsConstructor
@Slf4j
public class TemuAuthController {

    /**
     * Supplies the app key checked in the callback, the success redirect target and the values
     * echoed by the config endpoint.
     */
    private final TemuProperties temuProperties;
    private final TemuTokenService temuTokenService;

    /**
     * seq defaults to 1 when omitted, the same default used by the success, status and refresh
     * endpoints; storeName is optional and passed through as given.
     */
    @GetMapping("/authorize-url")
    public TemuAuthorizeUrlResponse authorizeUrl(
            @RequestParam("userId") String userId,
            @RequestParam(value = "seq", defaultValue = "1") Integer seq,
            @RequestParam(value = "storeName", required = false) String storeName) {
        return temuTokenService.buildAuthorizeUrl(userId, seq, storeName);
    }

    /**
     * Handles the redirect back after the seller grants access; only code is mandatory to Spring,
     * but an absent or empty state is rejected below before any token work starts.
     */
    @GetMapping("/callback")
    public RedirectView callback(
            @RequestParam("code") String code,
            @RequestParam(value = "state", required = false) String state,
            @RequestParam(value = "app_key", required = false) String appKey,
            @RequestParam(value = "callback_host", required = false) String callbackHost) throws IOException {
        if (state == null || state.isEmpty()) {
            throw new IllegalArgumentException("state is required.");
        }
        // app_key is optional, so the check is skipped when it is missing or empty; only a
        // non-empty value that differs from the configured key fails, e.g. a callback with no
        // app_key passes while app_key=other throws.
        if (appKey != null && !appKey.isEmpty() && !appKey.equals(temuProperties.getAppKey())) {
            throw new IllegalArgumentException("app_key does not match configured app_key.");
        }

        // The state is decoded here so that userId and seq are known for the log and the redirect;
        // exchangeCodeAndSave still receives the raw state string, not this parsed form.
        TemuTokenService.OAuthState oauthState = temuTokenService.parseState(state);
        log.info("Temu OAuth callback received. userId={}, seq={}, callbackHost={}",
                oauthState.getUserId(), oauthState.getSeq(), callbackHost);

        // The exchange runs before the redirect URL is built, so if it throws, no redirect is sent
        // and the exception propagates instead.
        temuTokenService.exchangeCodeAndSave(state, code);

        // The configured success URL is extended with the parsed userId and seq, and encode()
        // percent-encodes them, so a userId of a b arrives as a%20b; fromHttpUrl expects an
        // absolute http or https URL in that setting.
        String redirectUrl = UriComponentsBuilder.fromHttpUrl(temuProperties.getSuccessRedirectUrl())
                .queryParam("userId", oauthState.getUserId())
                .queryParam("seq", oauthState.getSeq())
                .encode()
                .build()
                .toUriString();

        return new RedirectView(redirectUrl);
    }

    /**
     * Landing point for the redirect built in callback; the message text is fixed even when the
     * stored status reports connected as false.
     */
    @GetMapping("/success")
    public ResponseEntity<Map<String, Object>> success(
            @RequestParam("userId") String userId,
            @RequestParam(value = "seq", defaultValue = "1") Integer seq) {
        TemuOAuthStatusResponse status = temuTokenService.getStatus(userId, seq);
        // A HashMap is used, so the order of keys in the JSON body is not fixed.
        Map<String, Object> body = new HashMap<>();
        body.put("message", "Temu OAuth completed.");
        // userId is echoed from the request, while seq and the remaining fields come from the
        // status the service returns.
        body.put("userId", userId);
        body.put("seq", status.getSeq());
        body.put("storeName", status.getStoreName());
        body.put("connected", status.isConnected());
        body.put("expiresAt", status.getExpiresAt());
        return ResponseEntity.ok(body);
    }

    @GetMapping("/status")
    public TemuOAuthStatusResponse status(
            @RequestParam("userId") String userId,
            @RequestParam(value = "seq", defaultValue = "1") Integer seq) {
        return temuTokenService.getStatus(userId, seq);
    }

    /**
     * Stores an access token supplied in the body instead of one obtained through the callback,
     * then returns the status read back after saving, so the caller sees what the service actually
     * holds.
     */
    @PostMapping("/manual-token")
    public TemuOAuthStatusResponse saveManualToken(@RequestBody TemuManualTokenRequest request) throws IOException {
        // Only userId is checked here; seq, storeName and accessToken are handed to the service as
        // they arrive.
        if (request.getUserId() == null || request.getUserId().isEmpty()) {
            throw new IllegalArgumentException("userId is required.");
        }
        temuTokenService.saveManualAccessToken(request.getUserId(), request.getSeq(), request.getStoreName(),
                request.getAccessToken());
        return temuTokenService.getStatus(request.getUserId(), request.getSeq());
    }

    /**
     * Though mapped to GET, this asks the service to refresh the token info for the given user and
     * seq and returns the resulting status.
     */
    @GetMapping("/refresh")
    public TemuOAuthStatusResponse refresh(
            @RequestParam("userId") String userId,
            @RequestParam(value = "seq", defaultValue = "1") Integer seq) throws IOException {
        return temuTokenService.refreshTokenInfo(userId, seq);
    }

    /**
     * Builds a snapshot of the integration settings, with live TemuProperties values beside static
     * specs from the guide and catalog classes; nothing here calls the token service.
     */
    @GetMapping("/config")
    public Map<String, Object> config() {
        Map<String, Object> body = new HashMap<>();
        // The region read here feeds both the recommended gateway and the profile lookup below.
        String region = temuProperties.getRegion();
        body.put("region", region);
        body.put("httpMethod", "POST");
        body.put("signMethod", "md5");
        body.put("commonParameters", TemuCommonParams.spec());
        body.put("gatewayUrl", temuProperties.getGatewayUrl());
        body.put("recommendedGatewayUrl", TemuEndpointCatalog.recommendedGatewayUrl(region));
        body.put("availableGateways", TemuEndpointCatalog.availableGateways());
        // The regionSites and recommended seller URL keys appear only when a profile exists for
        // the region; otherwise they are absent from the map rather than set to null.
        TemuEndpointCatalog.findProfile(region).ifPresent(profile -> {
            body.put("regionSites", profile.getSites());
            body.put("recommendedSellerAuthorizeUrl", profile.getSellerAuthorizeUrl());
            body.put("recommendedSellerClientManageUrl", profile.getSellerClientManageUrl());
        });
        // These are the configured values, reported next to the recommended ones added above.
        body.put("callbackUrl", temuProperties.getCallbackUrl());
        body.put("sellerAuthorizeUrl", temuProperties.getSellerAuthorizeUrl());
        body.put("sellerClientManageUrl", temuProperties.getSellerClientManageUrl());
        body.put("authorizationTypes", new String[]{"MANUAL", "CALLBACK"});
        body.put("sandboxEnabled", temuProperties.isSandboxEnabled());
        body.put("mockEnabled", temuProperties.isMockEnabled());
        // The rate-limit spec is built from four configured values: QPS, the enabled flag, maximum
        // retry attempts and retry delay in milliseconds.
        body.put("rateLimit", TemuRateLimitRules.spec(
                temuProperties.getRateLimitQps(),
                temuProperties.isRateLimitEnabled(),
                temuProperties.getRateLimitRetryMaxAttempts(),
                temuProperties.getRateLimitRetryDelayMs()));
        // 연동 가이드
        body.put("productPublishGuide", TemuProductPublishGuide.spec());
        body.put("productUpdateGuide", TemuProductUpdateGuide.spec());
        body.put("productListingGuide", TemuProductListingGuide.spec());
        body.put("inventoryManagementGuide", TemuInventoryManagementGuide.spec());
        body.put("priceManagementGuide", TemuPriceManagementGuide.spec());
        body.put("webhookIntegrationGuide", TemuWebhookIntegrationGuide.spec());
        body.put("webhookReceiveUrl", temuProperties.getWebhookReceiveUrl());
        body.put("brazilSiteGuide", TemuBrazilSiteGuide.spec());
        body.put("mediaUploadGuide", TemuGalerieUploadGuide.spec());
        body.put("productPublishIssuesGuide", TemuProductPublishIssuesGuide.spec());
        body.put("productAttributesGuide", TemuProductAttributesGuide.spec());
        // Both site entries are built from the same region and configured site code; siteCode
        // reports the code as resolved by the catalog rather than the raw property.
        body.put("siteRulesGuide", TemuSiteRegionCatalog.guideSpec(
                temuProperties.getRegion(), temuProperties.getSiteCode()));
        body.put("siteCode", TemuSiteRegionCatalog.resolveSiteCode(
                temuProperties.getRegion(), temuProperties.getSiteCode()));
        body.put("secondHandGuide", TemuSecondHandCatalog.guideSpec());
        body.put("orderManagementGuide", TemuOrderManagementGuide.spec());
        body.put("orderRegionCatalog", TemuOrderRegionCatalog.spec());
        body.put("siteRegionModelGuide", TemuSiteRegionModelGuide.spec());
        body.put("siteRegionModel", TemuSiteRegionModelCatalog.compactSpec());

        // Galerie(미디어 업로드): URL 설정이 없으면 gateway 호스트를 사용
        body.put("galerieBaseUrl", temuProperties.getGalerieBaseUrl() != null && !temuProperties.getGalerieBaseUrl().isEmpty() 
                ? temuProperties.getGalerieBaseUrl() 
                : temuProperties.getGatewayUrl().replace("/openapi/router", ""));
        // Only whether a test access token is set is reported, never the token itself.
        body.put("hasTestAccessToken", temuProperties.getTestAccessToken() != null && !temuProperties.getTestAccessToken().isEmpty());
        
        // The app key is returned masked and the app secret only as a configured flag, so neither
        // appears in full in the response.
        body.put("appKeyMasked", maskSecret(temuProperties.getAppKey()));
        body.put("appSecretConfigured", temuProperties.getAppSecret() != null && !temuProperties.getAppSecret().isEmpty());
        return body;
    }

    /**
     * Keeps the first and last four characters with four asterisks between them, e.g. ABCDEFGHIJ
     * becomes ABCD****GHIJ. A null value or one shorter than 8 characters yields an empty string,
     * which also keeps the substring indexes in range.
     */
    private String maskSecret(String value) {
        if (value == null || value.length() < 8) {
            return "";
        }
        return value.substring(0, 4) + "****" + value.substring(value.length() - 4);
    }
}
