/* Stand-in for the WeChat mini-shop SDK (outside code): request naming one product. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class SpuProductIdReq {
    private Long productId;
    private String outProductId;
}
