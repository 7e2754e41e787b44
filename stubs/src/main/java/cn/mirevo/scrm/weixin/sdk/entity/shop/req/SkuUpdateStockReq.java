/* Stand-in for the WeChat mini-shop SDK (outside code): request to change sku stock (type 1 sets it). */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class SkuUpdateStockReq {
    private Long productId;
    private String outProductId;
    private Long skuId;
    private String outSkuId;
    private Integer type;
    private Long stockNum;
}
