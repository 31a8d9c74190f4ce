/*
 * Manages Temu seller access tokens for each (userId, seq) pair. It builds a signed OAuth
 * authorize URL, turns the callback's state and code into a stored token, accepts manually
 * supplied tokens, and serves tokens and connection status. Every entry point passes seq through
 * TemuStoreRequestResolver.validateSeq, and the result joins userId in the TemuUserTokenId key.
 * The OAuth state carries userId, seq and store name through the redirect, and is HMAC-signed so
 * parseState can reject altered values. Lookups fall back to a mock or sandbox token only when no
 * row exists.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.Optional;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import qualevex.mllink.client.temu.TemuApiClient;
import qualevex.mllink.config.temu.TemuProperties;
import qualevex.mllink.domain.composit_pk.TemuUserTokenId;
import qualevex.mllink.domain.temu.TemuUserToken;
import qualevex.mllink.dto.temu.TemuAuthorizeUrlResponse;
import qualevex.mllink.dto.temu.TemuOAuthStatusResponse;
import qualevex.mllink.exception.TemuApiException;
import qualevex.mllink.repository.temu.TemuUserTokenRepository;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.util.UriComponentsBuilder;
import org.springframework.web.util.UriUtils;

@Slf4j
@Service
@RequiredArgsConstructor
public class TemuTokenService {

    private final TemuProperties temuProperties;
    private final TemuApiClient temuApiClient;
    private final TemuUserTokenRepository temuUserTokenRepository;
    private final TemuStoreRequestResolver temuStoreRequestResolver;

    /**
     * Builds the URL the seller opens to grant access. The callback later returns the same state,
     * which exchangeCodeAndSave hands to parseState to recover userId, seq and store name.
     */
    public TemuAuthorizeUrlResponse buildAuthorizeUrl(String userId, Integer seq, String storeName) {
        int resolvedSeq = temuStoreRequestResolver.validateSeq(seq);
        // redirect_uri and state are percent-encoded before they are added, and build(true) marks
        // the components as already encoded, so the builder does not encode them a second time.
        String authorizeUrl = UriComponentsBuilder
                .fromHttpUrl(temuProperties.getSellerAuthorizeUrl())
                .queryParam("appKey", temuProperties.getAppKey())
                .queryParam("redirect_uri", encode(temuProperties.getCallbackUrl()))
                .queryParam("state", UriUtils.encodeQueryParam(buildState(userId, resolvedSeq, storeName), StandardCharsets.UTF_8))
                .build(true)
                .toUriString();

        return TemuAuthorizeUrlResponse.builder()
                .userId(userId)
                .seq(resolvedSeq)
                .authorizeUrl(authorizeUrl)
                .authorizationType("CALLBACK")
                .build();
    }

    /**
     * In mock mode the given token is saved without any API call, with a null scope list and an
     * expiry tokenExpireDays from now.
     */
    @Transactional
    public TemuUserToken saveManualAccessToken(String userId, Integer seq, String storeName, String accessToken)
            throws IOException {
        if (accessToken == null || accessToken.trim().isEmpty()) {
            throw new TemuApiException("accessToken is required.");
        }

        int resolvedSeq = temuStoreRequestResolver.validateSeq(seq);
        String normalizedToken = accessToken.trim();
        String apiScopeList = null;
        LocalDateTime expiresAt = LocalDateTime.now().plusDays(temuProperties.getTokenExpireDays());

        if (!temuProperties.isMockEnabled()) {
            // Any exception from this call propagates before saveToken runs, so nothing is
            // written.
            JsonNode response = temuApiClient.getAccessTokenInfo(normalizedToken);
            JsonNode result = unwrapResult(response);
            String verifiedToken = readText(result, "accessToken", "access_token");
            // A token echoed back by the API replaces the supplied one; if the response has none,
            // the trimmed input is kept.
            if (verifiedToken != null && !verifiedToken.isEmpty()) {
                normalizedToken = verifiedToken;
            }
            // The scope list is stored as the JSON text of the node, read from the camelCase key
            // first and the snake_case key otherwise.
            apiScopeList = result.has("apiScopeList")
                    ? result.get("apiScopeList").toString()
                    : result.path("api_scope_list").toString();
            expiresAt = expiresAt(result);
        }

        return saveToken(userId, resolvedSeq, storeName, normalizedToken, apiScopeList, expiresAt);
    }

    /**
     * The state is verified before the code is exchanged, so a bad signature fails without calling
     * Temu.
     */
    @Transactional
    public TemuUserToken exchangeCodeAndSave(String state, String code) throws IOException {
        OAuthState oauthState = parseState(state);
        JsonNode response = temuApiClient.createAccessToken(code);
        JsonNode result = unwrapResult(response);
        String accessToken = readText(result, "accessToken", "access_token");
        if (accessToken == null || accessToken.isEmpty()) {
            throw new TemuApiException("Temu access token was not returned. response=" + response);
        }

        String apiScopeList = result.has("apiScopeList")
                ? result.get("apiScopeList").toString()
                : result.path("api_scope_list").toString();
        LocalDateTime expiresAt = expiresAt(result);

        return saveToken(oauthState.getUserId(), oauthState.getSeq(), oauthState.getStoreName(), accessToken,
                apiScopeList, expiresAt);
    }

    /**
     * Upserts by the composite (userId, seq) key. An existing row is updated in place and keeps
     * its appKey; a new row takes the configured appKey and the trimmed store name, or null when
     * the name is blank.
     */
    private TemuUserToken saveToken(
            String userId,
            int seq,
            String storeName,
            String accessToken,
            String apiScopeList,
            LocalDateTime expiresAt) {
        TemuUserTokenId id = new TemuUserTokenId(userId, seq);
        Optional<TemuUserToken> existing = temuUserTokenRepository.findById(id);
        TemuUserToken token;
        if (existing.isPresent()) {
            token = existing.get();
            token.updateToken(storeName, accessToken, apiScopeList, expiresAt);
        } else {
            token = TemuUserToken.builder()
                    .id(id)
                    .storeName(normalizeStoreName(storeName))
                    .appKey(temuProperties.getAppKey())
                    .accessToken(accessToken)
                    .apiScopeList(apiScopeList)
                    .expiresAt(expiresAt)
                    .build();
        }
        return temuUserTokenRepository.save(token);
    }

    /**
     * Answers without calling Temu. A stored row counts as connected even when expired, with the
     * expired flag set. A missing row counts as connected only in mock mode.
     */
    public TemuOAuthStatusResponse getStatus(String userId, Integer seq) {
        int resolvedSeq = temuStoreRequestResolver.validateSeq(seq);
        return temuUserTokenRepository.findById(new TemuUserTokenId(userId, resolvedSeq))
                .map(token -> TemuOAuthStatusResponse.builder()
                        .userId(userId)
                        .seq(resolvedSeq)
                        .storeName(token.getStoreName())
                        .connected(true)
                        .expired(token.isExpired())
                        .expiresAt(token.getExpiresAt())
                        .apiScopeList(token.getApiScopeList())
                        .sandboxMode(temuProperties.isSandboxEnabled())
                        .tokenSource("DB")
                        .build())
                .orElseGet(() -> TemuOAuthStatusResponse.builder()
                        .userId(userId)
                        .seq(resolvedSeq)
                        .connected(temuProperties.isMockEnabled())
                        .expired(false)
                        .sandboxMode(temuProperties.isSandboxEnabled())
                        .tokenSource(resolveTokenSourceLabel())
                        .build());
    }

    /**
     * Uses the same precedence as resolveSandboxAccessToken, so the label matches the token
     * getAccessToken would return: mock first, then sandbox only when a non-empty test token is
     * set.
     */
    private String resolveTokenSourceLabel() {
        if (temuProperties.isMockEnabled()) {
            return "MOCK";
        }
        if (temuProperties.isSandboxEnabled()
                && temuProperties.getTestAccessToken() != null
                && !temuProperties.getTestAccessToken().isEmpty()) {
            return "SANDBOX";
        }
        return "NONE";
    }

    /**
     * An expired stored token throws instead of falling back; the mock or sandbox fallback applies
     * only when no row exists.
     */
    public String getAccessToken(String userId, Integer seq) {
        int resolvedSeq = temuStoreRequestResolver.validateSeq(seq);
        return temuUserTokenRepository.findById(new TemuUserTokenId(userId, resolvedSeq))
                .map(token -> {
                    if (token.isExpired()) {
                        throw new TemuApiException("Temu access token expired for userId=" + userId + ", seq=" + resolvedSeq);
                    }
                    return token.getAccessToken();
                })
                .orElseGet(() -> resolveSandboxAccessToken(userId, resolvedSeq));
    }

    private String resolveSandboxAccessToken(String userId, int seq) {
        if (temuProperties.isMockEnabled()) {
            log.debug("Using mock access_token for userId={}, seq={}", userId, seq);
            return "mock-access-token";
        }
        if (temuProperties.isSandboxEnabled()
                && temuProperties.getTestAccessToken() != null
                && !temuProperties.getTestAccessToken().isEmpty()) {
            log.warn("Using sandbox test access_token for userId={}, seq={}", userId, seq);
            return temuProperties.getTestAccessToken();
        }
        throw new TemuApiException("Temu token not found for userId=" + userId + ", seq=" + seq);
    }

    /**
     * A missing row throws before any API call.
     */
    @Transactional
    public TemuOAuthStatusResponse refreshTokenInfo(String userId, Integer seq) throws IOException {
        int resolvedSeq = temuStoreRequestResolver.validateSeq(seq);
        TemuUserToken token = temuUserTokenRepository.findById(new TemuUserTokenId(userId, resolvedSeq))
                .orElseThrow(() -> new TemuApiException("Temu token not found for userId=" + userId + ", seq=" + resolvedSeq));
        JsonNode response = temuApiClient.getAccessTokenInfo(token.getAccessToken());
        JsonNode result = unwrapResult(response);

        String accessToken = readText(result, "accessToken", "access_token");
        // The row changes only when the response carries a token. Unlike the other paths, a
        // missing camelCase apiScopeList keeps the stored list instead of reading api_scope_list,
        // and the store name is carried over.
        if (accessToken != null && !accessToken.isEmpty()) {
            String apiScopeList = result.has("apiScopeList")
                    ? result.get("apiScopeList").toString()
                    : token.getApiScopeList();
            token.updateToken(
                    token.getStoreName(),
                    accessToken,
                    apiScopeList,
                    expiresAt(result));
            temuUserTokenRepository.save(token);
        }

        // Reads the row again, so the status reflects the update just saved.
        return getStatus(userId, resolvedSeq);
    }

    /**
     * Reverses buildState. The signature is whatever follows the last '.', and it is compared with
     * MessageDigest.isEqual against a fresh HMAC of the text before it. Base64url text has no '.',
     * so a '.' in userId stays in the payload. For example, "u1:2.<sig>" gives userId u1, seq 2
     * and no store name, while "u1.<sig>" gives seq 1.
     */
    public OAuthState parseState(String state) {
        if (state == null || state.trim().isEmpty()) {
            throw new TemuApiException("OAuth state is required.");
        }
        int signatureAt = state.lastIndexOf('.');
        if (signatureAt < 0 || !MessageDigest.isEqual(
                signState(state.substring(0, signatureAt)).getBytes(StandardCharsets.UTF_8),
                state.substring(signatureAt + 1).getBytes(StandardCharsets.UTF_8))) {
            throw new TemuApiException("OAuth state의 서명이 올바르지 않습니다.");
        }
        String[] parts = state.substring(0, signatureAt).split(":", 3);
        if (parts.length == 1) {
            return new OAuthState(parts[0], 1, null);
        }

        int seq;
        try {
            // A non-numeric seq becomes a state error; any range check is left to validateSeq.
            seq = temuStoreRequestResolver.validateSeq(Integer.valueOf(parts[1]));
        } catch (NumberFormatException ex) {
            throw new TemuApiException("OAuth state의 seq가 올바르지 않습니다.");
        }

        String storeName = null;
        // An empty third segment, as in "u1:2:", means no store name.
        if (parts.length == 3 && !parts[2].isEmpty()) {
            try {
                storeName = new String(
                        Base64.getUrlDecoder().decode(parts[2]),
                        StandardCharsets.UTF_8);
            } catch (IllegalArgumentException ex) {
                throw new TemuApiException("OAuth state의 storeName이 올바르지 않습니다.");
            }
        }

        return new OAuthState(parts[0], seq, storeName);
    }

    // state format: userId:seq[:base64url(storeName)].base64url(HMAC-SHA256 of the rest, see signState)
    private String buildState(String userId, int seq, String storeName) {
        // userId is trimmed and the store name normalised. With seq 2, " Shop " therefore signs
        // the payload u1:2:U2hvcA. A blank store name drops the third segment.
        if (userId == null || userId.trim().isEmpty()) {
            throw new TemuApiException("userId is required.");
        }
        String normalizedStoreName = normalizeStoreName(storeName);
        if (normalizedStoreName == null) {
            return signedState(userId.trim() + ":" + seq);
        }
        String encodedName = Base64.getUrlEncoder()
                .withoutPadding()
                .encodeToString(normalizedStoreName.getBytes(StandardCharsets.UTF_8));
        return signedState(userId.trim() + ":" + seq + ":" + encodedName);
    }

    private String signedState(String payload) {
        return payload + "." + signState(payload);
    }

    // key: "oauth-state:" + app secret, so that it is never empty and differs from the gateway sign's
    private String signState(String payload) {
        // A new Mac is created for each call because Mac instances are not thread-safe. A
        // GeneralSecurityException is rethrown unchecked.
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            byte[] key = ("oauth-state:" + temuProperties.getAppSecret()).getBytes(StandardCharsets.UTF_8);
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(mac.doFinal(payload.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Null and blank both become null, so an absent name is stored and encoded in one form.
     */
    private String normalizeStoreName(String storeName) {
        if (storeName == null || storeName.trim().isEmpty()) {
            return null;
        }
        return storeName.trim();
    }

    // The expiredTime Temu reports (epoch seconds), else the configured default
    private LocalDateTime expiresAt(JsonNode result) {
        // path/asLong yields 0 for a missing or non-numeric field, which selects the configured
        // default. A positive value is read as epoch seconds in the server's default time zone.
        long expiredTime = result.path("expiredTime").asLong();
        if (expiredTime > 0L) {
            return LocalDateTime.ofInstant(Instant.ofEpochSecond(expiredTime), ZoneId.systemDefault());
        }
        return LocalDateTime.now().plusDays(temuProperties.getTokenExpireDays());
    }

    // Responses may nest the payload as result.result
    private JsonNode unwrapResult(JsonNode response) {
        // path returns a missing node rather than null, so the callers' has and path checks do not
        // throw when a response has no result.
        JsonNode result = response.path("result");
        if (!result.isMissingNode() && result.has("result")) {
            return result.get("result");
        }
        return result;
    }

    /**
     * Returns the first listed field that is present and not JSON null, via asText. For
     * {"access_token":"x"} with names accessToken and access_token, it returns x.
     */
    private String readText(JsonNode node, String... fieldNames) {
        for (String fieldName : fieldNames) {
            if (node.has(fieldName) && !node.get(fieldName).isNull()) {
                return node.get(fieldName).asText();
            }
        }
        return null;
    }

    /**
     * Uses form encoding, so spaces become '+'. UTF-8 is always supported, and the checked
     * exception is rethrown unchecked.
     */
    private String encode(String value) {
        try {
            return URLEncoder.encode(value, StandardCharsets.UTF_8.name());
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Holds the verified contents of an OAuth state. The constructor is private, so instances come
     * only from parseState.
     */
    public static final class OAuthState {
        private final String userId;
        private final int seq;
        private final String storeName;

        private OAuthState(String userId, int seq, String storeName) {
            this.userId = userId;
            this.seq = seq;
            this.storeName = storeName;
        }

        public String getUserId() {
            return userId;
        }

        public int getSeq() {
            return seq;
        }

        public String getStoreName() {
            return storeName;
        }
    }
}
