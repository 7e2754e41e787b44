/* Stand-in for the WeChat mini-shop SDK (outside code): request of after-sale orders by id. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import java.util.List;
import lombok.Data;

@Data
public class AfterSaleBatchGetReq {
    private List<Long> afterSaleOrderIdList;
}
