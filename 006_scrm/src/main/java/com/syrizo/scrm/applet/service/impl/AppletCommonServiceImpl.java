/*
 * Resolves the logged-in user's applet app id and, from it, an access token. getCurrentAppId reads
 * the user from LoginUtils and looks up one AppletInfo through an example entity.
 * getCurrentAccessToken chains that lookup into AppletAccessTokenService, so both methods fail the
 * same way when no user or applet is found.
 */
package com.syrizo.scrm.applet.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.applet.service.AppletCommonService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.applet.AppletAuthStatus;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.enums.AppletUseBusinessType;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

/**
 * The current applet is the authorized shop applet (WX_SHOP) of the logged-in user's biz.
 */
@Service
public class AppletCommonServiceImpl implements AppletCommonService {

    @Resource
    private AppletInfoMapper appletInfoMapper;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;

    @Override
    public String getCurrentAppId() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        // With no logged-in user this throws IllegalArgumentException before any database access.
        Preconditions.checkArgument(userInfo != null, "用户未登录");
        AppletInfo select = new AppletInfo();
        select.setBizId(userInfo.getBizId());
        select.setBusinessType(AppletUseBusinessType.WX_SHOP.getType());
        select.setAuthStatus(AppletAuthStatus.AUTHORIZED.getStatus());
        // Only rows whose isDeleted is 0 match the example.
        select.setIsDeleted(0);
        AppletInfo appletInfo = appletInfoMapper.selectOne(select);
        // A missing applet and an existing but unauthorized one both give this same message.
        Preconditions.checkArgument(appletInfo != null, "小程序不存在或未授权");
        return appletInfo.getAppId();
    }

    @Override
    public String getCurrentAccessToken() {
        // Every call repeats the user check and the database lookup here before the token is
        // requested.
        return appletAccessTokenService.getAccessToken(getCurrentAppId());
    }
}
