/*
 * Signs and sends form POSTs to the partner API under one of three keys: a merchant's partner key,
 * a live account's key from its meeting settings, or the platform key. Each bjyPost overload
 * chooses the key and adds a partner_id if needed, then hands off to post. Post drops null values,
 * adds a timestamp, signs the sorted parameters and parses the reply as JSON. Transport errors and
 * non-2xx replies become a BusinessException, except in getCityByIp, which returns null instead.
 */
package com.syrizo.scrm.bjy.sdk.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class BjyPartnerServiceImpl implements BjyPartnerService {

    private static final Logger log = LoggerFactory.getLogger(BjyPartnerServiceImpl.class);

    /**
     * One pooled client shared by all calls: 5 seconds to connect, 30 seconds to wait for data.
     */
    private static final CloseableHttpClient CLIENT = HttpClients.custom()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectTimeout(5000).setSocketTimeout(30000).build())
            .build();

    @Value("${bjy.partner.apiUrl}")
    private String apiUrl;

    /**
     * The signing key for calls made as the platform, including the city lookup.
     */
    @Value("${bjy.partner.platformKey}")
    private String platformKey;

    @Value("${bjy.partner.cityByIpUrl}")
    private String cityByIpUrl;

    @Autowired
    private PartnerInfoMapper partnerInfoMapper;

    @Autowired
    private MeetingSettingMapper meetingSettingMapper;

    @Override
    public PartnerInfo getPartner(Long bizId) {
        if (bizId == null) {
            return null;
        }
        // When several rows share the bizId, the first one returned is used.
        List<PartnerInfo> list = partnerInfoMapper.select(PartnerInfo.builder().bizId(bizId).build());
        return list.isEmpty() ? null : list.get(0);
    }

    @Override
    public PartnerInfo validPartner(Long bizId) {
        PartnerInfo partner = getPartner(bizId);
        if (partner == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户未绑定百家云账号");
        }
        return partner;
    }

    @Override
    public JSONObject bjyPost(Long bizId, String url, Map<String, String> params) {
        PartnerInfo partner = validPartner(bizId);
        // Copied into a TreeMap so the caller's map is left unchanged; the merchant's partner_id
        // replaces any partner_id the caller passed.
        Map<String, String> all = new TreeMap<>(params);
        all.put("partner_id", partner.getPartnerId());
        return post(url, all, null, partner.getPartnerKey());
    }

    @Override
    public JSONObject bjyPost(String partnerId, String url, Map<String, String> params) {
        MeetingSetting query = new MeetingSetting();
        query.setBjyId(partnerId);
        // Uses the first non-blank bjyKey among the settings with this partner id; when there is
        // none, the call fails before any request is sent.
        String key = meetingSettingMapper.select(query).stream().map(MeetingSetting::getBjyKey)
                .filter(StringUtils::isNotBlank).findFirst()
                .orElseThrow(() -> new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未配置该百家云直播账号"));
        Map<String, String> all = new TreeMap<>(params);
        all.put("partner_id", partnerId);
        return post(url, all, null, key);
    }

    @Override
    public JSONObject bjyPost(String url, Map<String, String> params, Map<String, String> headers) {
        // Signed with the platform key; no partner_id is added.
        return post(url, params, headers, platformKey);
    }

    @Override
    public Map<String, String> getBjyHeader(Long bizId, String corpId) {
        // Fails with the same BusinessException as validPartner when the merchant has no partner
        // account.
        PartnerInfo partner = validPartner(bizId);
        Map<String, String> headers = Maps.newHashMap();
        headers.put("partner_id", partner.getPartnerId());
        headers.put("corp_id", corpId);
        return headers;
    }

    @Override
    public String getCityByIp(String ip) {
        if (StringUtils.isBlank(ip)) {
            return null;
        }
        Map<String, String> params = new TreeMap<>();
        params.put("ip", ip);
        try {
            // A relative cityByIpUrl is joined to apiUrl by fullUrl; any failure, a missing data
            // object or a blank city all give null.
            JSONObject data = bjyPost(cityByIpUrl, params, null).getJSONObject("data");
            return data == null ? null : StringUtils.defaultIfBlank(data.getString("city"), null);
        } catch (Exception e) {
            log.warn("getCityByIp failed, ip: {}", ip, e);
            return null;
        }
    }

    private JSONObject post(String url, Map<String, String> params, Map<String, String> headers, String key) {
        // Values that are null are left out of both the signature and the form, and the TreeMap
        // keeps the keys sorted for signing.
        Map<String, String> all = new TreeMap<>();
        params.forEach((k, v) -> {
            if (v != null) {
                all.put(k, v);
            }
        });
        // Seconds since the epoch, added only when the caller did not supply a timestamp.
        all.putIfAbsent("timestamp", String.valueOf(System.currentTimeMillis() / 1000));
        StringBuilder plain = new StringBuilder();
        List<NameValuePair> form = new ArrayList<>();
        all.forEach((k, v) -> {
            // The raw, unencoded values are joined in key order: with a=1, b=2 and timestamp=100,
            // the text is a=1&b=2&timestamp=100.
            plain.append(plain.length() == 0 ? "" : "&").append(k).append('=').append(v);
            form.add(new BasicNameValuePair(k, v));
        });
        // sign is added after the join, so it is not part of the signed text; for the example
        // above it is md5Hex("a=1&b=2&timestamp=100&partner_key=" + key).
        form.add(new BasicNameValuePair("sign", DigestUtils.md5Hex(plain + "&partner_key=" + key)));
        HttpPost post = new HttpPost(fullUrl(url));
        post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
        if (headers != null) {
            headers.forEach(post::addHeader);
        }
        try (CloseableHttpResponse response = CLIENT.execute(post)) {
            String text = EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            int status = response.getStatusLine().getStatusCode();
            // A non-2xx reply is turned into an IOException with the body, so it is logged and
            // rethrown in the same way as a transport error.
            if (status < 200 || status >= 300) {
                throw new IOException("HTTP " + status + ": " + text);
            }
            return JSON.parseObject(text);
        } catch (IOException e) {
            log.error("bjyPost failed, url: {}", url, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "百家云接口调用失败");
        }
    }

    /** 相对地址接在 apiUrl 之后，http(s) 开头的地址原样使用 */
    private String fullUrl(String url) {
        // A relative path loses its leading slash and apiUrl loses its trailing one, so apiUrl
        // "base/" with url "/x" gives "base/x".
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return url;
        }
        return StringUtils.removeEnd(apiUrl, "/") + "/" + StringUtils.removeStart(url, "/");
    }
}
