/*
 * Uploads an image by URL to an app's WeChat mini store and returns WeChat's answer. A WeChat
 * failure, a missing picture, or a required temporary URL that is blank all surface to the caller
 * as an IOException.
 */
package com.syrizo.scrm.shop.service.impl;

import cn.mirevo.scrm.weixin.sdk.api.shop.WxShopUtilAPI;
import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.UploadImgResp;
import cn.mirevo.scrm.weixin.sdk.exception.WeixinException;

import com.syrizo.scrm.applet.service.AppletAccessTokenService;
import com.syrizo.scrm.shop.service.ShopCommonService;

import java.io.IOException;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ShopCommonServiceImpl implements ShopCommonService {

    private static final Logger log = LoggerFactory.getLogger(ShopCommonServiceImpl.class);

    @Resource
    private WxShopUtilAPI wxShopUtilAPI;
    @Resource
    private AppletAccessTokenService appletAccessTokenService;

    @Override
    public UploadImgResp saveUploadImg(String appId, String url, Long userId, boolean payMedia, boolean needTempUrl) throws IOException {
        UploadImgResp resp;
        try {
            // The access token is fetched for appId on each call; payMedia picks 1 or 0 for the
            // third argument, and the image is passed by URL.
            resp = wxShopUtilAPI.uploadImg(appletAccessTokenService.getAccessToken(appId), 1, payMedia ? 1 : 0, url, null);
        } catch (WeixinException e) {
            // WeixinException is rewrapped as IOException, keeping appId and url in the message
            // and the cause attached.
            throw new IOException("upload img failed, appId:" + appId + ", url:" + url, e);
        }
        // A null answer or a missing picture always fails; a blank temporary URL fails only when
        // needTempUrl is true.
        if (resp == null || resp.getPicFile() == null || (needTempUrl && StringUtils.isBlank(resp.getPicFile().getTempImgUrl()))) {
            throw new IOException("upload img returned no picture, appId:" + appId + ", url:" + url);
        }
        // Logged only after the picture checks pass, so getPicFile here is not null.
        log.info("saveUploadImg,appId:{},userId:{},url:{},mediaId:{}", appId, userId, url, resp.getPicFile().getMediaId());
        return resp;
    }
}
