package com.syrizo.scrm.applet.service;

import cn.mirevo.scrm.weixin.sdk.entity.component.AppletFastRegisteMsg;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthInfoResp;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthorizeMsg;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthorizerInfoResp;

import com.syrizo.scrm.applet.dto.req.auth.CheckAuthStatusReq;
import com.syrizo.scrm.applet.dto.req.auth.GetAppletByBusinessTypeReq;
import com.syrizo.scrm.applet.dto.resp.AppletListResp;
import com.syrizo.scrm.applet.dto.resp.auth.CheckAuthStatusResp;

import java.util.List;

/**
 *   [授权服务]
 */
public interface AppletAuthService {

    /** [授权回调接口] */
    boolean callback(Long bizId, String authType, int appletType, String code);

    /** [填充小程序信息] */
    boolean fillShopInfo(Long bizId, String appId, AuthInfoResp authInfo, AuthorizerInfoResp infoResp);

    /** [取消授权通知] */
    void unauthorize(AuthorizeMsg msg);

    /** [授权内容变更通知] */
    void updateAuthorize(AuthorizeMsg msg);

    /** [ 快速注册回调 ] */
    void fastRegisteCallback(AppletFastRegisteMsg msg);

    /**
     * @description 检查授权结果
     */
    CheckAuthStatusResp checkAuthStatus(CheckAuthStatusReq req);

    /**
     * @description 根据业务类型获取绑定小程序数据
     */

    List<AppletListResp> getAppletByBusinessType(GetAppletByBusinessTypeReq req);
}
