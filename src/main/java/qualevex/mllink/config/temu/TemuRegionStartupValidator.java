/*
 * Checks once, when the application is ready, whether the configured Temu gateway URL matches the
 * one the endpoint catalog recommends for the configured region. It first logs the region's
 * profile, then warns on a mismatch. Nothing is changed or rejected, so startup continues either
 * way.
 */
package qualevex.mllink.config.temu;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Component;

@Slf4j
@Component
@RequiredArgsConstructor
public class TemuRegionStartupValidator {

    private final TemuProperties temuProperties;

    @EventListener(ApplicationReadyEvent.class)
    public void validateGatewayForRegion() {
        String region = temuProperties.getRegion();
        String configuredGateway = temuProperties.getGatewayUrl();
        String recommendedGateway = TemuEndpointCatalog.recommendedGatewayUrl(region);

        // An unknown region logs no profile line but still goes on to the mismatch check.
        TemuEndpointCatalog.findProfile(region).ifPresent(profile ->
                log.info("Temu region={} sites={} gateway={} httpMethod={}",
                        profile.getRegion(),
                        profile.getSites(),
                        configuredGateway,
                        "POST"));

        // A null gateway skips the warning, and so does mock mode.
        if (configuredGateway != null && !configuredGateway.equals(recommendedGateway)
                && !temuProperties.isMockEnabled()) {
            log.warn("temu.gateway-url ({}) differs from recommended for region {} ({}). "
                            + "OAuth callback_host may indicate the seller's actual gateway.",
                    configuredGateway, region, recommendedGateway);
        }
    }
}
