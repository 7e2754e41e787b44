/* Stand-in for the WeChat mini-shop SDK (outside code): one order. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import lombok.Data;

@Data
@lombok.EqualsAndHashCode(callSuper = true)
public class OrderDetailResp extends ErrorCode {
    private OrderItem order;
}
