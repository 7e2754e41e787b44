package com.syrizo.scrm.bjy.sdk.service;

import com.alibaba.fastjson.JSONObject;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;

import java.util.Map;

/**
 * 百家云合作方接口（短信、外呼、钱包、账号）的客户端。url 为相对接口地址时接在 bjy.partner.apiUrl 之后；
 * 请求为表单 POST，带 timestamp 和 sign = md5(按参数名排序的 k=v&... + "&partner_key=" + 密钥)，应答原样返回。
 */
public interface BjyPartnerService {

    /**
     * 商户在合作方平台的账号，没有时为 null
     */
    PartnerInfo getPartner(Long bizId);

    /**
     * 商户在合作方平台的账号，没有时抛 BusinessException
     */
    PartnerInfo validPartner(Long bizId);

    /**
     * 以商户的账号调用：参数加上商户的 partner_id，按商户的 partner_key 签名
     */
    JSONObject bjyPost(Long bizId, String url, Map<String, String> params);

    /**
     * 以直播账号调用：参数加上该 partner_id，按直播配置（meeting_setting）中该账号的 bjy_key 签名
     */
    JSONObject bjyPost(String partnerId, String url, Map<String, String> params);

    /**
     * 以平台的身份调用：参数按平台密钥签名，headers 随请求发出
     */
    JSONObject bjyPost(String url, Map<String, String> params, Map<String, String> headers);

    /**
     * 代商户调用时的请求头：商户的 partner_id 和 corp_id
     */
    Map<String, String> getBjyHeader(Long bizId, String corpId);

    /**
     * IP 所在的城市，查不到时为 null
     */
    String getCityByIp(String ip);
}
