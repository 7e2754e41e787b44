/* Stand-in for the WeChat mini-shop SDK (outside code): request to update a product. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class SpuUpdateReq extends SpuAddReq {
    private Long productId;
}
