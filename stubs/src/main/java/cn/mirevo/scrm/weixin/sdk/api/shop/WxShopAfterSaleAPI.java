/* Stand-in for the WeChat mini-shop SDK (outside code): the shop's after-sale API, called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AfterSaleRejectRefundReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AfterSaleAcceptApplyReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.AfterSaleBatchGetReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.AfterSaleBatchGetResp;

import org.springframework.stereotype.Component;

@Component
public class WxShopAfterSaleAPI extends WxShopBaseAPI {

    /** After-sale orders by id. */
    public AfterSaleBatchGetResp batchGetAfterSaleOrder(String accessToken, AfterSaleBatchGetReq req) {
        return post("/product/aftersale/batch_get", accessToken, req, AfterSaleBatchGetResp.class);
    }

    /** Accepts an after-sale application (return goes to addressId); the answer's errCode tells the outcome. */
    public ErrorCode acceptApply(String accessToken, AfterSaleAcceptApplyReq req) {
        return call("/product/aftersale/acceptapply", accessToken, req, ErrorCode.class);
    }

    /** Rejects an after-sale refund; the answer's errCode tells the outcome. */
    public ErrorCode rejectRefund(String accessToken, AfterSaleRejectRefundReq req) {
        return call("/product/aftersale/reject", accessToken, req, ErrorCode.class);
    }
}
