/*
 * Mutable request that holds a user, sequence number, store name and access token, filled through
 * setters after no-arg construction.
 */
package qualevex.mllink.dto.temu;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Getter
@Setter
@NoArgsConstructor
public class TemuManualTokenRequest {
    private String userId;
    private Integer seq;
    private String storeName;
    private String accessToken;
}
