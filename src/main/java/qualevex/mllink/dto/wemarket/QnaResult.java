/*
 * Holds a Q&A query result: a result code, an error string and a list of entries, each with a
 * question's sequence number, text, date, product, order number and private flag, with Lombok
 * generating constructors, accessors and builders.
 */
package qualevex.mllink.dto.wemarket;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;
import lombok.ToString;

@AllArgsConstructor
@NoArgsConstructor
@Data
@Builder
public class QnaResult {

    private String resultCode;
    private List<ResultQnaData> data;
    private String error;

    @AllArgsConstructor
    @NoArgsConstructor
    @Getter
    @Setter
    @ToString
    @Builder
    public static class ResultQnaData{
        private int qnaSeq;
        private String question;
        private String questionDate;
        private int productNo;
        private String productName;
        private String orderNo;
        private String privateYn;
    }
}
