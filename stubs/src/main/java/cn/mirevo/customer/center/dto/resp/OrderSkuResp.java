/* Stand-in for the customer centre's order dtos (outside code): one product of an order; the caller fills the shop fields. */
package cn.mirevo.customer.center.dto.resp;

import java.util.Date;
import java.util.List;
import lombok.Data;

@Data
public class OrderSkuResp {
    private String skuNo;
    private String skuName;
    private String skuImgUrl;
    private Long goodsNum;
    private Long totalPrice;
    private Integer source;
    private Integer goodsType;
    private Integer needAddress;
    private List<String> courseFormats;
    private List<String> livePlatforms;
    /** Filled by the order statistics: the product's amount, the order's number and when it was paid. */
    private Long skuAmount;
    private String orderNo;
    private Date paidTime;
}
