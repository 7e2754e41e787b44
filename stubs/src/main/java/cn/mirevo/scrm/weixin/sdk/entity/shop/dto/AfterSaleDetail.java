/* Stand-in for the WeChat mini-shop SDK (outside code): an order's after-sale part. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.dto;

import java.util.List;
import lombok.Data;

@Data
public class AfterSaleDetail {
    private List<AfterSaleOrderListItem> afterSaleOrderList;
}
