/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's order API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.OrderChangeNoteReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.OrderDetailReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.OrderDetailResp;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.OrderGetListReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.OrderGetListResp;

import org.springframework.stereotype.Component;

@Component
public class WxShopOrderAPI extends WxShopBaseAPI {

    /** A page of orders, filtered by status and a create or update time window. */
    public OrderGetListResp orderGetList(String accessToken, OrderGetListReq req) {
        return post("/product/order/get_list", accessToken, req, OrderGetListResp.class);
    }

    /** One order; an error answer throws. */
    public OrderDetailResp orderGetDetail(String accessToken, OrderDetailReq req) {
        return post("/product/order/get", accessToken, req, OrderDetailResp.class);
    }

    /** Changes the merchant note of an order; the answer's errCode tells the outcome. */
    public ErrorCode modOrderNote(String accessToken, OrderChangeNoteReq req) {
        return call("/product/order/change_merchant_notes", accessToken, req, ErrorCode.class);
    }
}
