package com.syrizo.scrm.applet.service;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;

import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;

/**
 * 物料小程序解析处理
 *
 */
public interface MaterialAppletService {
    /**
     * 业务处理 (小程序用户打开上报)
     * @param bizId 商户id
     * @param appletSession 小程序session信息
     * @return 小程序用户 (获取用户手机号时会用到)
     */
    AppletUserResp doBusinessWhenOpenAppletReport(Long bizId, AppletSessionResp appletSession, OpenAppletReportReq req) ;

    /**
     * 用户信息上报 (小程序获取用户手机后上报)
     * @param bizId 商户id
     * @param openId 用户openId
     * @param req 请求体
     */
    void doBusinessWhenAuthPhoneReport(Long bizId, String openId, AuthPhoneReportReq req, AppletContactInfo contactInfo);
}
