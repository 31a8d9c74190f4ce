/*
 * JPA entity keyed by userId and seq that keeps one Temu access token per store, along with its
 * app key, scope list and expiry. updateToken overwrites the token data in place, and isExpired
 * compares the expiry with the current clock.
 */
package qualevex.mllink.domain.temu;

import java.time.LocalDateTime;

import javax.persistence.EmbeddedId;
import javax.persistence.Entity;
import javax.persistence.Lob;

import qualevex.mllink.domain.composit_pk.TemuUserTokenId;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * 사용자·스토어별 Temu access_token.
 */
@Entity
@Getter
@Builder
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@AllArgsConstructor
public class TemuUserToken {

    @EmbeddedId
    private TemuUserTokenId id;

    private String storeName;

    private String appKey;

    private String accessToken;

    @Lob
    private String apiScopeList;

    private LocalDateTime expiresAt;

    /** 토큰 갱신. storeName이 비어 있으면 저장된 이름을 유지한다. */
    public void updateToken(String storeName, String accessToken, String apiScopeList, LocalDateTime expiresAt) {
        // A null or blank name keeps the stored one. Token, scopes and expiry are replaced on
        // every call, even when they are null.
        if (storeName != null && !storeName.trim().isEmpty()) {
            this.storeName = storeName.trim();
        }
        this.accessToken = accessToken;
        this.apiScopeList = apiScopeList;
        this.expiresAt = expiresAt;
    }

    public boolean isExpired() {
        // A token with no expiry is never reported as expired.
        return expiresAt != null && expiresAt.isBefore(LocalDateTime.now());
    }
}
