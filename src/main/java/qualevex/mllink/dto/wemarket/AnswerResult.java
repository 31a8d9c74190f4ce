/*
 * Result wrapper with a result code, error text and a nested payload holding a return key and
 * message; @Data adds setters, equals, hashCode and toString.
 */
package qualevex.mllink.dto.wemarket;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class AnswerResult {
    private String resultCode;
    private ResultAnswerData data;
    //에러 있을경우 발생함.
    private String error;

    @Getter
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ResultAnswerData {
        private String returnKey;
        private String returnMsg;
    }
}
