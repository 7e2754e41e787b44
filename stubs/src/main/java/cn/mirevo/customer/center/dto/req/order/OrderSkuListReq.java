/* Stand-in for the customer centre's order dtos (outside code): one product of an order. */
package cn.mirevo.customer.center.dto.req.order;

import lombok.Data;

@Data
public class OrderSkuListReq {
    private Long bizId;
    private String productId;
    private String outProductId;
    private String skuNo;
    private String skuName;
    private String skuImgUrl;
    private Long skuAmount;
    private Long totalPrice;
    private Long goodsNum;
    private Integer source;
}
