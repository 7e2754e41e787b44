/* Stand-in for the WeChat mini-shop SDK (outside code): the product of an after-sale order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale;

import lombok.Data;

@Data
public class AfterSaleProductInfo {
    private Long productId;
    private Long skuId;
    private Long count;
}
