package com.syrizo.scrm.shop.service;

import cn.mirevo.scrm.weixin.sdk.entity.shop.resp.UploadImgResp;

import java.io.IOException;

/**
 * 小商店公共服务
 */
public interface ShopCommonService {

    /**
     * Uploads the image at url to the shop of appId (on behalf of user userId) and returns the
     * WeChat picture: a pay media id when payMedia, else a media id; with needTempUrl the answer
     * must carry the temporary image url.
     */
    UploadImgResp saveUploadImg(String appId, String url, Long userId, boolean payMedia, boolean needTempUrl) throws IOException;
}
