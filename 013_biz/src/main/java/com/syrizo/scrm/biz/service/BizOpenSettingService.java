package com.syrizo.scrm.biz.service;

import com.syrizo.scrm.biz.dto.request.OpenSettingBaseReq;
import com.syrizo.scrm.biz.dto.request.OpenSettingDetailReq;
import com.syrizo.scrm.biz.dto.request.OpenSettingReqDto;
import com.syrizo.scrm.biz.dto.response.OpenSettingLog;
import com.syrizo.scrm.biz.dto.response.OpenSettingResp;

import java.util.List;

/**
 * 超级管理后台授权账号开通配置
 */
public interface BizOpenSettingService {

    /**
     * 新开或扩容VIP企微账号
     */
    void vipWeworkOpenSetting (OpenSettingReqDto reqDto);

    /**
     * vip企微账号开通或扩容日志
     */
    List<OpenSettingLog> vipWeworkOpenSettingLog(OpenSettingBaseReq reqDto);

    /**
     * 获取vip开通账号配置详情
     */
    OpenSettingResp getSettingDetail(OpenSettingDetailReq reqDto);

    /**
     * 获取企业开通vip账号详情
     */
    OpenSettingResp getVipDetail(String corpId);
}
