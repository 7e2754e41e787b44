/* Stand-in for the WeChat mini-shop SDK (outside code): answer of a page of orders. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.OrderItem;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class OrderGetListResp extends WxShopBaseResp {
    private List<OrderItem> orders;
    private Long totalNum;
}
