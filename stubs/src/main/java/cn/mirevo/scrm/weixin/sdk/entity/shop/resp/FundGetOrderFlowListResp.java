/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a page of order fund flows. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.fund.OrderFlowDto;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class FundGetOrderFlowListResp extends WxShopBaseResp {
    private List<OrderFlowDto> orderFlow;
    private Long totalNum;
}
