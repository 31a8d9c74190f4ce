/*
 * Immutable response, built through Lombok's builder, pairing a user and sequence number with an
 * authorize URL and its type.
 */
package qualevex.mllink.dto.temu;

import lombok.Builder;
import lombok.Getter;

@Getter
@Builder
public class TemuAuthorizeUrlResponse {
    private final String userId;
    private final Integer seq;
    private final String authorizeUrl;
    private final String authorizationType;
}
