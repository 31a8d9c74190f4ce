/*
 * Immutable status snapshot for one user, sequence number and store, built through Lombok's
 * builder: connection and expiry flags, expiry time, scope list, sandbox flag and token source.
 */
package qualevex.mllink.dto.temu;

import java.time.LocalDateTime;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TemuOAuthStatusResponse {
    private final String userId;
    private final Integer seq;
    private final String storeName;
    /**
     * Primitive flags read false when the builder leaves them unset, while expiresAt stays null.
     */
    private final boolean connected;
    private final boolean expired;
    private final LocalDateTime expiresAt;
    private final String apiScopeList;
    private final boolean sandboxMode;
    private final String tokenSource;
}
