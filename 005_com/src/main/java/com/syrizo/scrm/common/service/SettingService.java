package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.service.dto.resp.SettingRespDto;

import java.util.List;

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
     * 商户某参数的整数值，未设置时为 defaultValue
     */
    Integer getIntegerOrDefault(Long bizId, String paramName, Integer defaultValue);

    /**
     * 新增或修改参数
     */
    SettingRespDto modSetting(SettingReqDto reqDto);

    /**
     * 商户某类参数的各条值，paramValue 不为空时按值模糊匹配
     */
    List<SettingRespDto> getSettingList(Long bizId, String paramValue, Integer type);

    /**
     * 当前商户某参数的各条设置（含启用状态）
     */
    List<SettingRespDto> settingDetails(SettingEnum type);

    /**
     * 商户是否开启手机号加密显示
     */
    boolean getMobileEncrypt(Long bizId);
}
