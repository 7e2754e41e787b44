/*
 * Holds two unrelated helpers: one fetches a URL's body with an HTTP GET as HTML, the other asks
 * the partner service whether a merchant still has SMS quota. Both catch any Exception, log a
 * warning, and fall back to null or false instead of throwing.
 */
package com.syrizo.scrm.common.service.impl;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.common.utils.HttpClientUtils;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.service.CommonService;
import com.syrizo.scrm.common.service.dto.UrlInfoDto;
import com.syrizo.scrm.common.service.dto.UrlParams;

import java.util.Collections;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

/**
 * 链接内容（如公众号文章的页面）与短信可用查询
 */
@Slf4j
@Service
public class CommonServiceImpl implements CommonService {

    @Autowired
    private BjyPartnerService bjyPartnerService;

    /**
     * The relative endpoint posted to the partner service can be overridden by configuration and
     * falls back to the default shown.
     */
    @Value("${app.sms.checkUrl:scrm/sms/availableQuantity}")
    private String checkUrl;

    /**
     * 取链接的页面内容；链接为空或取不到时为 null
     */
    @Override
    public UrlInfoDto getUrlInfo(UrlParams params) {
        if (params == null || StringUtils.isBlank(params.getUrl())) {
            return null;
        }
        try {
            UrlInfoDto infoDto = new UrlInfoDto();
            // The fetched body is decoded as UTF-8 and stored unchanged as the html field; no
            // parsing happens here.
            infoDto.setHtml(HttpClientUtils.doGet(params.getUrl(), null, null, "UTF-8"));
            return infoDto;
        } catch (Exception e) {
            log.warn("getUrlInfo fail, url: {}", params.getUrl(), e);
            return null;
        }
    }

    /**
     * 商户的短信账户可用：能查到且还有可发条数
     */
    @Override
    public boolean queryAvailable(String bizId) {
        try {
            // Long.valueOf throws on a null or non-numeric bizId, and a missing data object throws
            // when dereferenced; both land in the catch and read as unavailable. A missing total
            // reads as 0, so total 0 gives false and total 3 gives true.
            JSONObject result = bjyPartnerService.bjyPost(Long.valueOf(bizId), checkUrl, Collections.emptyMap());
            return result.getJSONObject("data").getIntValue("total") > 0;
        } catch (Exception e) {
            log.warn("queryAvailable fail, bizId: {}", bizId, e);
            return false;
        }
    }
}
