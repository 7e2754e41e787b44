/* Stand-in for the WeChat mini-shop SDK (outside code): request of a product's skus. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class SkuGetListReq {
    private Long productId;
    private Integer needEditSku;
    private Integer needRealStock;
}
