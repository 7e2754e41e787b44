/*
 * Declares the main applet queries: access tokens and scheme links, login sessions from a code
 * exchange, category lookups, authorization checks, and reads of AppletInfo records by bizId,
 * appId or business type. getAccessToken, baseInfo and list take no applet identifier, so the
 * applet they act on comes from the implementation's context. The lookup methods take an explicit
 * bizId. Both code2Session and getSessionInfo return CodeSessionRespDto, but from different
 * request types.
 */
package com.syrizo.scrm.applet.service;

import cn.mirevo.scrm.weixin.sdk.entity.miniprogram.dto.category.CategoriesDto;

import com.syrizo.scrm.applet.dto.req.AppletReq;
import com.syrizo.scrm.applet.dto.req.Code2SessionReq;
import com.syrizo.scrm.applet.dto.req.CodeSessionReqDto;
import com.syrizo.scrm.applet.dto.req.GenSchemeReqDto;
import com.syrizo.scrm.applet.dto.resp.AppletBaseInfoResp;
import com.syrizo.scrm.applet.dto.resp.AppletIsAuthResp;
import com.syrizo.scrm.applet.dto.resp.AppletListResp;
import com.syrizo.scrm.applet.dto.resp.CodeSessionRespDto;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dto.req.CategoriesReq;
import com.syrizo.scrm.enums.AppletUseBusinessType;

import java.util.List;

public interface AppletService {

    /** [获取小程序access_token] */
    String getAccessToken();

    /** [获取用户跳转小程序链接] */
    String getSchemeUrl(GenSchemeReqDto req);

    /**  [小程序登录会话服务] */
    CodeSessionRespDto code2Session(CodeSessionReqDto req);

    /**
     * [查询快速通道类目]
     */
    List<CategoriesDto> categories(CategoriesReq categories);

    /** [根据ID 查询小程序信息] */
    AppletInfo selectAuthorizedByBizId(Long bizId);

    /** [ 查询小程序信息] */
    AppletInfo selectAuthorizedByAppId(Long bizId, String appId);

    /** [查询小程序基本信息] */
    AppletBaseInfoResp baseInfo();

    /** [ 根据accessToken 和 Id查询类目 ] */
    CategoriesDto getCategoryByAccessTokenAndId(String accessToken, Integer categoryId);

    /** [ 小程序重置信息 ] */
    void resetAppletInfo(String appId);

    /** [小程序登录会话服务] */
    CodeSessionRespDto getSessionInfo(Code2SessionReq req);

    /** [小程序是否认证] */
    AppletIsAuthResp isAuth(Code2SessionReq req);

    /**
     *  小程序列表
     */
    List<AppletListResp> list();

    /**
     * Returns a single AppletInfo for a business, chosen by the business type the applet is bound
     * to and by an authorization status. The caller therefore decides which status counts, rather
     * than the method assuming the applet is authorized.
     */
    AppletInfo getByBusinessType(Long bizId, AppletUseBusinessType businessType, AppletAuthStatus appletAuthStatus);

    /**
     * 获取小程序简单信息
     */
    AppletBaseInfoResp getAppletSimpleInfo(AppletReq req);


}
