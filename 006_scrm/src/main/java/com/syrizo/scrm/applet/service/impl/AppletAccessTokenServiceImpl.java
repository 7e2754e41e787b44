/*
 * Obtains and caches access tokens for authorized applets and builds the authorization links a
 * business uses to bind an applet or shop to the platform component app. getAccessToken reads the
 * stored AppletInfo row, returns its token while it stays valid, and otherwise calls
 * refreshAccessToken, which fetches new tokens and writes them back to the same row. getAuthUrl
 * first finds or creates a placeholder AppletInfo row (appId "-1") for the current business, then
 * passes that row's num into the redirect URI built by buildAuthUrl.
 */
package com.syrizo.scrm.applet.service.impl;

import cn.mirevo.scrm.weixin.sdk.api.component.ComponentAuthAPI;
import cn.mirevo.scrm.weixin.sdk.entity.component.AuthorizerToken;
import cn.mirevo.scrm.weixin.sdk.entity.component.PreAuthCode;
import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;
import cn.mirevo.scrm.weixin.token.ComponentTokenService;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.resp.auth.GetAuthUrlResp;
import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.enums.AppletUseBusinessType;

import java.util.Date;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class AppletAccessTokenServiceImpl implements AppletAccessTokenService {

	private static final Logger log = LoggerFactory.getLogger(AppletAccessTokenServiceImpl.class);

	@Autowired
	private ComponentAuthAPI componentAuthAPI;

	@Autowired
	private ComponentTokenService componentTokenService;

	@Autowired
	private AppletInfoMapper appletInfoMapper;

	@Value("${wx.component.appid}")
	private String componentAppId;

	/**
	 * Both properties are joined with no separator, so the protocol value must carry its own "://"
	 * part for the redirect URIs below to be well formed.
	 */
	@Value("${scrm.domain.protocol}${scrm.domain.scrm-mp}")
	private String hostName;

    @Resource
    private IdGen idGen;

	@Override
	public String getAccessToken(String appId) {
		log.info("get access token, appId={}", appId);
		// A blank appId fails here with IllegalArgumentException before any database lookup.
		Preconditions.checkArgument(StringUtils.isNotBlank(appId), "appId is null!");

		AppletInfo appletInfo = appletInfoMapper.getByAppId(appId);
		if (appletInfo == null) {
			log.error("小商店未授权，appId={}", appId);
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"小商店未授权");
		}

		// An existing row whose authStatus is 0 is treated as revoked and refused instead of
		// refreshed.
		if (appletInfo.getAuthStatus() == 0) {
			log.error("小商店已经取消授权，appId={}", appId);
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"小商店已经取消授权");
		}

		// The cached token is used only if it outlives now plus 15 minutes. At 10:00, a token
		// expiring at 10:20 is returned, while one expiring at 10:10 is refreshed.
		Date expireTime = DateUtils.addMinutes(new Date(),15);
		if (!StringUtils.isBlank(appletInfo.getAccessToken()) && expireTime.before(appletInfo.getTokenExpireTime())) {
			return appletInfo.getAccessToken();
		} else {
			return refreshAccessToken(appletInfo);
		}
	}

	/**
	 * Both the access token and the refresh token are replaced, so the stored refresh token must
	 * be the latest one returned.
	 */
	private String refreshAccessToken(AppletInfo appletInfo) {
		log.info("refresh access_token with params={}", appletInfo);
		String appId = appletInfo.getAppId();
		String refreshToken = appletInfo.getRefreshToken();

		String componentAccessToken = componentTokenService.getComponentAccessToken();

		// The component access token is fetched first because the refresh call needs it together
		// with the component appId.
		AuthorizerToken authInfo = componentAuthAPI.refreshAuthorizerToken(
				componentAccessToken, componentAppId,
				appId, refreshToken);

		Date now = new Date();
		appletInfo.setAccessToken(authInfo.getAuthorizerAccessToken());
		appletInfo.setRefreshToken(authInfo.getAuthorizerRefreshToken());
		// The expiry is now plus the returned lifetime in seconds, e.g. 7200 gives now plus two
		// hours.
		appletInfo.setTokenExpireTime(DateUtils.addSeconds(now, authInfo.getExpires()));
		appletInfo.setUpdateTime(now);

		// Persisting the row lets later getAccessToken calls reuse the token instead of refreshing
		// every time.
		appletInfoMapper.updateByPrimaryKeySelective(appletInfo);

		return appletInfo.getAccessToken();
	}


	/**
	 * A WeixinException from the pre-auth code request is rethrown as BusinessException carrying
	 * the SDK's error message.
	 */
	@Override
    public String getShopAuthUrl() {
    	log.info("getShopAuthUrl");
    	String authCode;
    	try {
    		String accessToken = componentTokenService.getComponentAccessToken();
    		PreAuthCode preAuthCode = componentAuthAPI.preAuthCode(accessToken, componentAppId);
    		authCode = preAuthCode.getPreAuthCode();
    		log.info("get component pre auth code={}", authCode);
		} catch (WeixinException e) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,e.getErrorMsg());
		}

		// The redirect path embeds the current user's bizId, so a logged-in context is required.
		String redirectUri = hostName + "/shop/" + LoginUtils.getCurrentUserBizId() + "/auth.json";
		log.info("redirectUri={}", redirectUri);
    	return componentAuthAPI.bindcomponent(componentAppId, authCode, redirectUri, 2);
    }


	private String buildAuthUrl(String appletId) {
		String authCode;
		try {
			String accessToken = componentTokenService.getComponentAccessToken();
			PreAuthCode preAuthCode = componentAuthAPI.preAuthCode(accessToken, componentAppId);
			authCode = preAuthCode.getPreAuthCode();
			log.info("get component pre auth code={}", authCode);
		} catch (WeixinException e) {
			throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,e.getErrorMsg());
		}

		// Unlike the shop URL, this callback path also carries the applet num, tying the callback
		// to one AppletInfo row.
		String redirectUri = hostName + "/applet/" + LoginUtils.getCurrentUserBizId() + "/" + appletId + "/authCallback.json";
		log.info("redirectUri={}", redirectUri);
		return componentAuthAPI.bindcomponent(componentAppId, authCode, redirectUri, 2);
	}

	@Override
	public GetAuthUrlResp getAuthUrl() {
		CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
		int businessType = AppletUseBusinessType.MARKETING_MATERIAL.getType();

		GetAuthUrlResp resp = new GetAuthUrlResp();

		// The row with appId "-1" marks an authorization that has not completed yet; reusing it
		// keeps repeated calls from inserting duplicates.
		AppletInfo select = new AppletInfo();
		select.setBizId(currentUser.getBizId());
		select.setAppId("-1");
		AppletInfo appletInfo = appletInfoMapper.selectOne(select);
		String appletId;
		if (appletInfo != null) {
			appletId = appletInfo.getNum();
		} else {
			//添加未授权记录
			appletId = insertAppletInfo(businessType, currentUser);
		}

		String authUrl = buildAuthUrl(appletId);

		resp.setAppletId(appletId);
		resp.setAuthUrl(authUrl);
		return resp;
	}

	private String insertAppletInfo(Integer businessType, CurrentUserInfo currentUser) {
		AppletInfo appletInfo = new AppletInfo();
		appletInfo.setNum(idGen.getNum());
		appletInfo.setBizId(currentUser.getBizId());
		appletInfo.setCorpId(currentUser.getCorpId());
		// "-1" is the same marker getAuthUrl searches for, so this row is found on the next call.
		appletInfo.setAppId("-1");
		appletInfo.setBusinessType(businessType);
		appletInfo.setCreateTime(new Date());
		appletInfo.setCreateBy(currentUser.getId());
		appletInfoMapper.insertSelective(appletInfo);
		return appletInfo.getNum();
	}
}
