/* Stand-in for the WeChat mini-shop SDK (outside code): answer of after-sale orders by id. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.resp;

import cn.mirevo.scrm.weixin.sdk.entity.shop.dto.aftersale.AfterSaleOrder;
import java.util.List;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class AfterSaleBatchGetResp extends WxShopBaseResp {
    private List<AfterSaleOrder> afterSaleOrderList;
}
