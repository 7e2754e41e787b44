package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.service.dto.resp.SettingRespDto;

/**
 * 商户参数设置
 */
public interface SettingService {

    /**
     * 商户某参数的值
     */
    String getSettingDetail(Long bizId, String paramName);

    /**
     * 商户某参数的整数值
     */
    Integer getInteger(Long bizId, String paramName);

    /**
     * 新增或修改参数
     */
    SettingRespDto modSetting(SettingReqDto reqDto);
}
