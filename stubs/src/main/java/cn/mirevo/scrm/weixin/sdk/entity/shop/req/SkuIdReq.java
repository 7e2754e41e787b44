/* Stand-in for the WeChat mini-shop SDK (outside code): request naming one sku. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class SkuIdReq {
    private Long productId;
    private String outProductId;
    private Long skuId;
    private String outSkuId;
}
