/* Stand-in for the WeChat mini-shop SDK (outside code): one after-sale order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale;

import lombok.Data;

@Data
public class AfterSaleOrder {
    /** the after-sale order id */
    private Long orderId;
    private Long originalOrderId;
    /** a WxShopAfterSaleStatus English name */
    private String status;
    /** a WxShopAfterSaleReason English name */
    private String reason;
    /** REFUND or RETURN */
    private String type;
    private AfterSaleProductInfo productInfo;
    private DetailDto details;
    private RefundInfo refundInfo;
    private MerchantUploadInfo merchantUploadInfo;
    /** epoch seconds */
    private Long createTime;
    private Long updateTime;
}
