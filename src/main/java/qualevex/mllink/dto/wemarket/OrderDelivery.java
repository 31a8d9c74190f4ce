/*
 * Holds an order delivery response with the same shape as the confirmation result: result code,
 * error text, and nested return key and message.
 */
package qualevex.mllink.dto.wemarket;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class OrderDelivery {
    private String resultCode;
    private ResultOrderData data;
    private String error;

    /**
     * This nested type is distinct from the confirmation one, and only its builder or constructor
     * can fill it.
     */
    @Getter
    @Builder
    @NoArgsConstructor
    @AllArgsConstructor
    public static class ResultOrderData {
        private String returnKey;
        private String returnMsg;
    }
}
