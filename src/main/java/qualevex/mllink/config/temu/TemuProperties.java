/*
 * Holds the settings bound from the "temu" configuration prefix, with defaults that apply when a
 * key is absent. They cover app credentials, gateway and seller-portal URLs, OAuth callback and
 * redirect addresses, webhook receiving, token lifetime, and switches for sandbox, mock mode,
 * webhook verification and rate limiting. Lombok generates the getters and setters that binding
 * and readers use.
 */
package qualevex.mllink.config.temu;

import lombok.Getter;
import lombok.Setter;

import org.springframework.boot.context.properties.ConfigurationProperties;

@Getter
@Setter
@ConfigurationProperties(prefix = "temu")
public class TemuProperties {

    /**
     * Looked up in the endpoint catalog at startup to find the region's profile and recommended
     * gateway.
     */
    private String region = "GLOBAL";
    private String siteCode = "";
    private String appKey = "";
    private String appSecret = "";

    /**
     * Compared at startup with the region's recommended gateway; a difference only logs a warning.
     */
    private String gatewayUrl = "https://openapi-b-global.temu.com/openapi/router";

    private String galerieBaseUrl = "";

    private boolean imageFetchAllowPrivateHosts = false;

    private String callbackUrl = "http://localhost:8082/temu/oauth/callback";

    private String successRedirectUrl = "http://localhost:8082/temu/oauth/success";

    private String sellerAuthorizeUrl =
            "https://kr.seller.temu.com/open-platform/client-manage/authorization";

    private String sellerClientManageUrl =
            "https://kr.seller.temu.com/open-platform/client-manage";

    private String webhookReceiveUrl = "http://localhost:8082/temu/webhook/receive";

    private int tokenExpireDays = 90;

    private boolean sandboxEnabled = false;

    /**
     * When true, the startup gateway-mismatch warning is not logged.
     */
    private boolean mockEnabled = false;

    private String testAccessToken = "";

    private boolean webhookVerifyEnabled = true;

    private boolean rateLimitEnabled = true;

    private int rateLimitQps = 20;

    private int rateLimitRetryMaxAttempts = 3;

    private long rateLimitRetryDelayMs = 500L;

    private int storeAddConcurrency = 2;

    private long storeAddWaitSeconds = 60L;
}
