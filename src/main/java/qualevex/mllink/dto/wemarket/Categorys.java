/*
 * Category response holding a result code, error text and a list of entries, each with four
 * category names and an int code.
 */
package qualevex.mllink.dto.wemarket;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * @description : 위마켓 카테고리용
 */
@Data
public class Categorys {
    private String resultCode;
    private List<ResultCategoryData> data;
    //에러 있을경우 발생함.
    private String error;

    @Getter
    @Setter
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ResultCategoryData {
        private String lcateName;
        private String mcateName;
        private String scateName;
        private String dcateName;
        /**
         * Primitive int, so an entry built without a code holds 0 rather than null.
         */
        private int dcateCode;
    }
}
