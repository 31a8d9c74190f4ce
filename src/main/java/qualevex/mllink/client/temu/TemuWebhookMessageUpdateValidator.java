/*
 * Rejects a subscription update unless eventCodeList is a non-empty java.util.List and
 * TemuWebhookEventCatalog recognizes each entry. The first unknown code stops the check with an
 * exception that names it.
 */
package qualevex.mllink.client.temu;

import java.util.List;
import java.util.Map;

import qualevex.mllink.config.temu.TemuWebhookEventCatalog;
import qualevex.mllink.exception.TemuApiException;

/**
 * 메시지 구독(bg.tmc.message.update) 요청 사전 검증.
 */
public final class TemuWebhookMessageUpdateValidator {

    public static final String EVENT_CODE_LIST = "eventCodeList";

    private TemuWebhookMessageUpdateValidator() {
    }

    public static void validate(Map<String, Object> params) {
        Object list = params == null ? null : params.get(EVENT_CODE_LIST);
        if (!(list instanceof List) || ((List<?>) list).isEmpty()) {
            throw new TemuApiException(EVENT_CODE_LIST + " 에 구독할 이벤트 코드가 1개 이상 필요합니다.");
        }
        for (Object code : (List<?>) list) {
            // Entries are compared as text, so a numeric entry is checked by its string form; a
            // null entry is passed on as null.
            if (!TemuWebhookEventCatalog.isKnown(code == null ? null : String.valueOf(code))) {
                throw new TemuApiException("알 수 없는 이벤트 코드입니다: " + code + ". GET /temu/webhook/eventCatalog 참고");
            }
        }
    }
}
