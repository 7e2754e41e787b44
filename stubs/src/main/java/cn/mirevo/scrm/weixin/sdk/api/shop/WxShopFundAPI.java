/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's funds API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.shop.req.FundGetOrderFlowListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.FundGetOrderFlowReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.FundGetOrderFlowListResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.FundGetOrderFlowResp;

import org.springframework.stereotype.Component;

@Component
public class WxShopFundAPI extends WxShopBaseAPI {

    /** A page of order fund flows. */
    public FundGetOrderFlowListResp getOrderFlowList(String accessToken, FundGetOrderFlowListReq req) {
        return post("/product/funds/get_order_flow_list", accessToken, req, FundGetOrderFlowListResp.class);
    }

    /** The fund flow of one order. */
    public FundGetOrderFlowResp getOrderFlow(String accessToken, FundGetOrderFlowReq req) {
        return post("/product/funds/get_order_flow", accessToken, req, FundGetOrderFlowResp.class);
    }
}
