package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

/**
 * 下单后交给前端拉起支付的参数：公众号、小程序支付为 JSAPI 的参数，H5 为 mwebUrl，扫码为 codeUrl
 */
@Data
public class MeetingPayDataDto {

    private String appId;

    /**
     * 秒级时间戳
     */
    private String timeStamp;

    private String nonceStr;

    /**
     * 即 JSAPI 的 package
     */
    private String payPackage;

    private String signType;

    private String sign;

    private String mchId;

    private String prepayId;

    /**
     * This says which group applies: the JSAPI fields above, mwebUrl for H5, or codeUrl for
     * scanning.
     */
    private String tradeType;

    private String mwebUrl;

    private String jumpUrl;

    private String codeUrl;

    /**
     * 支付中心的订单号
     */
    private String orderNum;
}
