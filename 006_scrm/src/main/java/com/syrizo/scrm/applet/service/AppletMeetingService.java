/*
 * Declares applet-side meeting operations. These build a temporary applet link, run business logic
 * when a user opens the applet or authorizes a phone number, and fetch the live meeting delivery
 * configuration. The open and phone reports take an explicit bizId beside their request. The open
 * report also takes the session returned by the platform. The link and config methods take only a
 * request object.
 */
package com.syrizo.scrm.applet.service;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.resp.AppletSessionResp;

import com.syrizo.scrm.applet.dto.req.AuthPhoneReportReq;
import com.syrizo.scrm.applet.dto.req.GetMeetingLiveDeliveryConfigReq;
import com.syrizo.scrm.applet.dto.req.OpenAppletReportReq;
import com.syrizo.scrm.applet.dto.req.meeting.GetAppletUrlReq;
import com.syrizo.scrm.applet.dto.resp.AppletUserResp;
import com.syrizo.scrm.applet.dto.resp.GetMeetingLiveDeliveryConfigResp;
import com.syrizo.scrm.applet.dto.resp.auth.AuthPhoneReportResp;
import com.syrizo.scrm.applet.dto.resp.meeting.GetAppletUrlResp;

public interface AppletMeetingService {

    /**
     *  小程序临时链接
     */
    GetAppletUrlResp getAppletUrl(GetAppletUrlReq req);

    /** [小程序启动上报 ] */
    AppletUserResp doBusinessWhenOpenAppletReport(Long bizId, AppletSessionResp appletSessionResp, OpenAppletReportReq req);

    /** [手机号授权上报 ] */
    AuthPhoneReportResp doBusinessWhenAuthPhoneReport(Long bizId, AuthPhoneReportReq authPhoneReportReq);

    /** [会议直播请求配置] */
    GetMeetingLiveDeliveryConfigResp getMeetingLiveDeliveryConfig(GetMeetingLiveDeliveryConfigReq req);
}
