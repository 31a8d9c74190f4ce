/*
 * Holds a claim response as a tree of Lombok data classes: the top level has a result code, an
 * error string and a data node, which wraps a list of claims, each with pickup details, a shipping
 * address and ordered products with their options. Only the outer class gets setters and
 * equals/hashCode/toString from @Data, while every nested class has getters only, so its fields
 * are set through its builder or all-args constructor.
 */
package qualevex.mllink.dto.wemarket;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ClaimResult {

    private String resultCode;
    private ResultOrderData data;
    private String error;

    @Getter
    @Builder
    @AllArgsConstructor
    @NoArgsConstructor
    public static class ResultOrderData {

        /**
         * No default is given, so this list, like every nested list here, is null rather than
         * empty when not supplied.
         */
        private List<Claim> claim;

        @Getter
        @Builder
        @AllArgsConstructor
        @NoArgsConstructor
        public static class Claim {

            /**
             * All 21 claim fields, dates and fee included, are strings, so date or amount handling
             * must parse them first; the all-args constructor takes them in declaration order,
             * ending with pickup, delivery and orderProduct.
             */
            private String claimBundleNo;
            private String claimType;
            private String claimStatus;
            private String purchaseNo;
            private String bundleNo;
            private String requestDate;
            private String approveDate;
            private String pendingDate;
            private String rejectDate;

            private String claimReason;
            private String claimReasonDetail;
            private String pendingReason;
            private String pendingReasonDetail;
            private String rejectReason;
            private String rejectReasonDetail;

            private String claimWhoReason;
            private String claimFee;
            private String claimShipFeeEnclose; // 회수 배송비 동봉여부 Y/N

            private Pickup pickup;
            private String delivery;
            private List<OrderProduct> orderProduct;

            @Getter
            @Builder
            @AllArgsConstructor
            @NoArgsConstructor
            public static class OrderProduct {

                private String orderNo;
                private String productNo;
                private String productName;
                private String productPrice;
                private String productQty;
                private String sellerProductCode;
                private List<OrderOption> orderOption;

                @Getter
                @Builder
                @AllArgsConstructor
                @NoArgsConstructor
                public static class OrderOption {

                    /**
                     * Option prices and quantity are strings, like the product fields above.
                     */
                    private String orderOptionNo;
                    private String optionNo;
                    private String optionName;
                    private String optionAddPrice;
                    private String optionSalePrice;
                    private String optionQty;
                    private String sellerOptionCode;
                }

            }

            @Getter
            @Builder
            @AllArgsConstructor
            @NoArgsConstructor
            public static class Pickup {

                private String shipStatus;
                private String shipMethod; // 수거 방법(자동수거/수취확인)
                private String scheduleShipDate; // 수거 예정일
                private String parcelCompany; // 회수 택배사 정보
                private String invoiceNo; // 회수 송장번호
                private String name;
                private String phone;

                @Getter
                @Builder
                @AllArgsConstructor
                @NoArgsConstructor
                public static class ShipAddress {

                    private String zipcode;
                    private String addrFixed;
                    private String addrDetail;
                    private String message; // 배송 요청사항
                }

                /**
                 * Though ShipAddress is declared earlier, this field comes last, making it the
                 * eighth argument of Pickup's all-args constructor.
                 */
                private ShipAddress shipAddress;
            }

        }

    }
}
