/* Stand-in for the WeChat mini-shop SDK (outside code): request of a page of order fund flows. */
package cn.mirevo.scrm.weixin.sdk.entity.shop.req;

import lombok.Data;

@Data
public class FundGetOrderFlowListReq {
    private Integer pageNum;
    private Integer pageSize;
}
