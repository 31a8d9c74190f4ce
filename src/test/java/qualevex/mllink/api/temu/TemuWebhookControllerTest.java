/*
 * Drives the Temu webhook endpoints through MockMvc. The receive helper posts EVENT, encrypted
 * with the app secret, together with the x-tm headers. The signature helper signs the same four
 * values that buildSignMap collects in the last test. So verification passes only when both
 * helpers get the same event code. Tests read stored events back from /temu/webhook/events. The
 * autowired TemuProperties bean is the one the controller reads.
 */
package qualevex.mllink.api.temu;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.HashMap;
import java.util.Map;

import qualevex.mllink.MllinkTestSupport;
import qualevex.mllink.client.temu.TemuApiClient;
import qualevex.mllink.client.temu.TemuWebhookCrypto;
import qualevex.mllink.client.temu.TemuWebhookSignatureService;
import qualevex.mllink.config.temu.TemuProperties;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.MediaType;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

class TemuWebhookControllerTest extends MllinkTestSupport {

    /**
     * Plain JSON event. The request body carries it only in encrypted form, but it is signed in
     * plain text as event_data. So the first test passing shows the signature is checked against
     * the decrypted event.
     */
    private static final String EVENT = "{\"parentOrderSn\":\"PO-9\",\"status\":2}";

    @Autowired
    private TemuProperties temuProperties;

    @Autowired
    private TemuWebhookSignatureService signatureService;

    @Test
    void signedEncryptedEventIsStoredAndListed() throws Exception {
        // The header and the signature use the same event code, so the sign matches and the
        // controller answers with an empty result object.
        mvc.perform(receive("bg_order_status_change_event", signature("bg_order_status_change_event")))
                .andExpect(status().isOk()).andExpect(content().json("{\"result\":{}}"));

        JsonNode events = getJson("/temu/webhook/events").get("events");
        // Takes the newest entry, assuming the list keeps arrival order; other tests store events
        // too, so the list can hold more than one.
        JsonNode last = events.get(events.size() - 1);
        assertThat(last.get("eventCode").asText()).isEqualTo("bg_order_status_change_event");
        assertThat(last.at("/payload/parentOrderSn").asText()).isEqualTo("PO-9");
    }

    @Test
    void wrongSignatureIsAnswered400() throws Exception {
        // The signature is built for a different event code than the header carries, so only
        // event_code differs in the recomputed sign and the request gets 400.
        mvc.perform(receive("bg_order_status_change_event", signature("bg_goods_status_change_event")))
                .andExpect(status().isBadRequest()).andExpect(content().json("{\"error\":\"Signature is not valid\"}"));
    }

    @Test
    void unsignedEventIsStoredWhenVerifyIsOff() throws Exception {
        // Changes a shared bean; the finally block turns checking back on, even if the request
        // fails, so later tests still verify signatures.
        temuProperties.setWebhookVerifyEnabled(false);
        try {
            mvc.perform(receive("bg_price_order_change_event", null)).andExpect(status().isOk());
        } finally {
            temuProperties.setWebhookVerifyEnabled(true);
        }
        // Searches every eventCode in the response rather than the last entry, so this check does
        // not depend on where the event lands in the list.
        assertThat(getJson("/temu/webhook/events").findValuesAsText("eventCode")).contains("bg_price_order_change_event");
    }

    @Test
    void guideCatalogAndConfig() throws Exception {
        assertThat(getJson("/temu/webhook/guide").get("steps").size()).isPositive();
        assertThat(getJson("/temu/webhook/eventCatalog").get("events").has("bg_order_status_change_event")).isTrue();
        assertThat(getJson("/temu/webhook/config").get("receiveUrl").asText()).isEqualTo("http://localhost:8082/temu/webhook/receive");
    }

    @Test
    void subscriptionSendsOnlyKnownEventCodes() throws Exception {
        String path = "/temu/api/v1/webhook/updateMessageSubscription?userId=seller";
        JsonNode result = postJson(path, "{\"eventCodeList\":[\"bg_order_status_change_event\"]}").get("result");
        assertThat(result.get("type").asText()).isEqualTo("bg.tmc.message.update");

        // An unknown code and an empty list are both refused; the Korean messages mean "unknown
        // event code" and "at least one is required".
        assertThat(refusedPost(path, "{\"eventCodeList\":[\"bg_unknown\"]}")).hasMessageContaining("알 수 없는 이벤트 코드입니다: bg_unknown");
        assertThat(refusedPost(path, "{\"eventCodeList\":[]}")).hasMessageContaining("1개 이상 필요합니다");
    }

    @Test
    void signMapReadsHeadersInAnyLetterCase() {
        // Header names in three different letter cases; buildSignMap must still map each one to
        // its snake-case key.
        Map<String, String> headers = new HashMap<>();
        headers.put("X-TM-App-Key", APP_KEY);
        headers.put("x-tm-EVENT-code", "bg_goods_status_change_event");
        headers.put("X-Tm-Timestamp", "1700000000");

        Map<String, String> signMap = signatureService.buildSignMap(headers, EVENT);
        assertThat(signMap).containsEntry("app_key", APP_KEY).containsEntry("event_code", "bg_goods_status_change_event")
                .containsEntry("timestamp", "1700000000").containsEntry("event_data", EVENT);
        // The expected signature is lower-cased before verify, so verify must ignore letter case;
        // a null signature gives false rather than an exception.
        assertThat(signatureService.verify(signMap, APP_SECRET, TemuApiClient.sign(signMap, APP_SECRET).toLowerCase())).isTrue();
        assertThat(signatureService.verify(signMap, APP_SECRET, null)).isFalse();
    }

    private static String signature(String eventCode) {
        Map<String, String> signed = new HashMap<>();
        signed.put("app_key", APP_KEY);
        signed.put("event_code", eventCode);
        // Same fixed timestamp as the x-tm-timestamp header in receive; any difference would
        // change the sign and fail verification.
        signed.put("timestamp", "1700000000");
        signed.put("event_data", EVENT);
        return TemuApiClient.sign(signed, APP_SECRET);
    }

    private MockHttpServletRequestBuilder receive(String eventCode, String signature) {
        String eventData = new TemuWebhookCrypto().encrypt(EVENT, APP_SECRET);
        MockHttpServletRequestBuilder request = post("/temu/webhook/receive").contentType(MediaType.APPLICATION_JSON)
                .content("{\"eventData\":\"" + eventData + "\"}")
                .header("x-tm-app-key", APP_KEY).header("x-tm-event-code", eventCode).header("x-tm-timestamp", "1700000000");
        return signature == null ? request : request.header("x-tm-signature", signature);
    }
}
