/*
 * Holds a nested order-lookup result: a result code, an error string, and a data object whose list
 * of bundles each carry one delivery record and a list of ordered products, which in turn list
 * their chosen options. Every leaf value is a String, so dates, prices, quantities and rates stay
 * unparsed, and any arithmetic or date handling must convert them first. Each class has a builder,
 * a no-argument constructor with setters, and a toString that prints the whole nested tree.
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

@Builder
@Data
@AllArgsConstructor
@NoArgsConstructor
@ToString
public class OrderResult {
     private String resultCode;
     /**
      * Null on an instance from the no-argument constructor, or from a builder that never set it,
      * so reaching bundle needs a null check.
      */
     private ResultOrderData data;
     private String error;

     @Builder
     @Getter
     @Setter
     @AllArgsConstructor
     @NoArgsConstructor
     @ToString
     public static class ResultOrderData{
          /**
           * One result can carry several bundles, and the builder and setter assign the list as
           * given.
           */
          private List<Bundle> bundle;

          @Builder
          @Getter
          @Setter
          @AllArgsConstructor
          @NoArgsConstructor
          @ToString
          public static class Bundle{
               private String bundleNo;
               private String purchaseNo;
               private String orderDate;
               private String payDate;
               private String originShipDate;
               private String orderConfirmDate;
               private String orderShippingDate;
               private String shipCompleteDate;
               private String buyerName;
               private String buyerPhone;
               /**
                * Like the other amounts these are Strings, so a sum must parse both first:
                * shipPrice "3000" plus addShipPrice "2500" gives 5500, while string concatenation
                * would give "30002500".
                */
               private String shipPrice;
               private String addShipPrice;
               private String prepayment;
               private String shipType;

               /**
                * A bundle holds a single Delivery but a list of products, so every product in a
                * bundle shares one recipient and ship address.
                */
               private Delivery delivery;
               private List<OrderProduct> orderProduct;

               @Builder
               @Getter
               @Setter
               @AllArgsConstructor
               @NoArgsConstructor
               @ToString
               public static class Delivery{
                    private String shipStatus;
                    private String shipMethod;
                    private String shipMethodMessage;
                    private String scheduleShipDate;
                    private String parcelCompany;
                    private String invoiceNo;
                    private String name;
                    private String phone;
                    private String customsPin;
                    private ShipAddress shipAddress;         //배송지정보

                    private EnterMethodInfo enterMethodInfo;

                    @Builder
                    @Getter
                    @Setter
                    @AllArgsConstructor
                    @NoArgsConstructor
                    @ToString
                    public static class ShipAddress{
                         private String zipcode;
                         private String addrFixed;
                         private String addrDetail;
                         private String message;
                         private String reqShipDate;
                    }
                    @Builder
                    @Getter
                    @Setter
                    @AllArgsConstructor
                    @NoArgsConstructor
                    @ToString
                    public static class EnterMethodInfo{
                         private String doorAccess;
                         private String doorAccessExtra;
                    }
               }

               @Builder
               @Getter
               @Setter
               @AllArgsConstructor
               @NoArgsConstructor
               @ToString
               public static class OrderProduct{
                    private String orderNo;
                    private String productNo;
                    private String productName;
                    private String productOriginPrice;
                    private String productPrice;
                    private String productCommissionPrice;
                    /**
                     * Quantities are Strings as well, so a line total needs parsing: productPrice
                     * "12000" with productQty "2" gives 24000.
                     */
                    private String productQty;
                    private String wmpChargeDiscountPrice;
                    private String sellerChargeDiscountPrice;
                    private String cardChargeDiscountPrice;
                    private String productAffiliateCommissionRate;
                    private String sellerProductCode;

                    /**
                     * Each option keeps its own quantity and prices apart from the product's
                     * fields.
                     */
                    private List<OrderOption> orderOption;

                    @Builder
                    @Getter
                    @Setter
                    @AllArgsConstructor
                    @NoArgsConstructor
                    @ToString
                    public static class OrderOption{
                         private String orderOptionNo;
                         private String optionNo;
                         private String optionName;
                         private String optionAddPrice;
                         private String optionSalePrice;
                         private String optionCommissionPrice;
                         private String optionQty;
                         private String sellerOptionCode;
                    }
               }
          }
     }
}
