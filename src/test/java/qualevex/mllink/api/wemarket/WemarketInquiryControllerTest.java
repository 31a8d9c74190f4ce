/*
 * Tests the Q&A relay under /wemarket/api/v2/ through call and refused. getQnaAPI returns the
 * questions for basicDate when the apiKey header is right. sendAnswer posts an answer by qnaSeq.
 * Upstream failures such as a wrong key or an unknown question come back as resultCode and error
 * in the JSON body, not as exceptions.
 */
package qualevex.mllink.api.wemarket;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;

import qualevex.mllink.MllinkTestSupport;

import org.junit.jupiter.api.Test;
import org.springframework.http.MediaType;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

class WemarketInquiryControllerTest extends MllinkTestSupport {

    private static final String W = "/wemarket/api/v2/";

    @Test
    void questionsOfTheDateAreRelayed() throws Exception {
        JsonNode result = call(get(W + "getQnaAPI").header("apiKey", WEMAKEPRICE_KEY).param("basicDate", "20261201"));

        assertThat(result.get("resultCode").asText()).isEqualTo("200");
        // containsExactly also fixes the order in which the two questions of that date come back.
        assertThat(result.findValuesAsText("question")).containsExactly("배송은 언제 시작되나요?", "색상 교환이 가능한가요?");
        JsonNode wrongKey = call(get(W + "getQnaAPI").header("apiKey", "wrong").param("basicDate", "20261201"));
        assertThat(wrongKey.get("error").asText()).isEqualTo("유효하지 않은 apiKey 입니다.");
    }

    @Test
    void answerIsPostedToAKnownQuestionOnly() throws Exception {
        JsonNode answered = call(post(W + "sendAnswer").header("apiKey", WEMAKEPRICE_KEY)
                .contentType(MediaType.APPLICATION_JSON).content("{\"qnaSeq\":1003,\"answer\":\"다음 주 재입고됩니다.\"}"));
        assertThat(answered.at("/data/returnKey").asText()).isEqualTo("1003");

        JsonNode unknown = call(post(W + "sendAnswer").header("apiKey", WEMAKEPRICE_KEY)
                .contentType(MediaType.APPLICATION_JSON).content("{\"qnaSeq\":9999,\"answer\":\"?\"}"));
        // The unknown question comes back as resultCode 404 inside a normal JSON answer, with the
        // rejected qnaSeq in the error text.
        assertThat(unknown.get("resultCode").asText()).isEqualTo("404");
        assertThat(unknown.get("error").asText()).contains("qnaSeq=9999");
        // A body that is not JSON makes the relay fail outright, and refused hands back the
        // resulting IOException.
        assertThat(refused(post(W + "sendAnswer").header("apiKey", WEMAKEPRICE_KEY)
                .contentType(MediaType.APPLICATION_JSON).content("not json")))
                .as("a failed relay is no success").isInstanceOf(IOException.class);
    }
}
