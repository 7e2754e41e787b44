/* Stand-in for the WeChat mini-shop SDK (outside code): request for one product. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class SpuGetReq {
    private Long productId;
    private String outProductId;
    private Integer needEditSpu;
}
