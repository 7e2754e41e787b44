/* Stand-in for the WeChat mini-shop SDK (outside code): answer of one order's fund flow. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.fund.OrderFlowDto;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FundGetOrderFlowResp extends WxShopBaseResp {
    private OrderFlowDto orderFlow;
}
