/* Stand-in for the WeChat mini-shop SDK (outside code): request to change sku prices. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class SkuUpdatePriceReq {
    private Long productId;
    private String outProductId;
    private Long skuId;
    private String outSkuId;
    private Long salePrice;
    private Long marketPrice;
}
