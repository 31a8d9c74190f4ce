/*
 * Checks message-subscription update parameters with TemuWebhookMessageUpdateValidator, then
 * forwards them through TemuApiService.invoke as the bg.tmc.message.update call for the user.
 * Parameters that fail validation therefore never reach the API call.
 */
package qualevex.mllink.service.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.Map;

import qualevex.mllink.client.temu.TemuWebhookMessageUpdateValidator;

import lombok.RequiredArgsConstructor;

import org.springframework.stereotype.Service;

@Service
@RequiredArgsConstructor
public class TemuWebhookMessageService {

    private static final String MESSAGE_UPDATE = "bg.tmc.message.update";

    private final TemuApiService temuApiService;

    public JsonNode updateMessageSubscription(String userId, Map<String, Object> params) throws IOException {
        TemuWebhookMessageUpdateValidator.validate(params);
        return temuApiService.invoke(userId, MESSAGE_UPDATE, params);
    }
}
