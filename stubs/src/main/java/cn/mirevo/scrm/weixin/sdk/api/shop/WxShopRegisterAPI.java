/* Stand-in for the WeChat mini-shop SDK (outside code): opening a shop (register, merchant info, basic info, audit state), called over HTTP at wx.api.url. */
package cn.mirevo.scrm.weixin.sdk.api.shop;

import cn.mirevo.scrm.weixin.sdk.entity.ErrorCode;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.RegisterShopReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SubmitBasicInfoReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.req.SubmitMerchantInfoReq;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.CheckAuditStatusResp;
import java.util.Collections;

import org.springframework.stereotype.Component;

@Component
public class WxShopRegisterAPI extends WxShopBaseAPI {

    /** Starts registering a shop for the person in req (component access token); the answer's errCode tells the outcome. */
    public ErrorCode registerShop(String componentAccessToken, RegisterShopReq req) {
        return call("/product/register/register_shop", componentAccessToken, req, ErrorCode.class);
    }

    /** Payment qualification of the shop (step two). */
    public ErrorCode submitMerchantInfo(String accessToken, SubmitMerchantInfoReq req) {
        return call("/product/register/submit_merchantinfo", accessToken, req, ErrorCode.class);
    }

    /** Name and addresses of the shop (step three). */
    public ErrorCode submitBasicinfo(String accessToken, SubmitBasicInfoReq req) {
        return call("/product/register/submit_basicinfo", accessToken, req, ErrorCode.class);
    }

    /** Register and audit state of the shop opened by the WeChat account wxName; an error answer throws. */
    public CheckAuditStatusResp checkAuditStatus(String accessToken, String wxName) {
        return post("/product/register/check_audit_status", accessToken, Collections.singletonMap("wx_name", wxName), CheckAuditStatusResp.class);
    }
}
