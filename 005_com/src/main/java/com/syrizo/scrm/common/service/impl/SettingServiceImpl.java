/*
 * Reads and writes per-merchant parameter rows through SettingMapper. Lookups go through findOne,
 * which returns the first row matching a merchant, a name and optionally a value. getSettingDetail
 * reads that row's value, and the integer and mobile-encrypt helpers build on it. modSetting takes
 * the merchant, corporation and operator from the logged-in user, then inserts a new row or
 * updates the found one, choosing how to match by setting type. The list methods map rows to
 * response DTOs and do no further filtering.
 */
package com.syrizo.scrm.common.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.service.dto.resp.SettingRespDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.math.NumberUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 商户参数设置：每个商户每个参数一条，退款原因、退款方式可有多条
 */
@Slf4j
@Service
public class SettingServiceImpl implements SettingService {

    @Autowired
    private SettingMapper settingMapper;

    @Override
    public String getSettingDetail(Long bizId, String paramName) {
        Setting setting = findOne(bizId, paramName);
        return setting == null ? null : setting.getParamValue();
    }

    @Override
    public Integer getInteger(Long bizId, String paramName) {
        String value = getSettingDetail(bizId, paramName);
        // isDigits is false for null, empty, signed or decimal text, so "-5" or "1.5" give null.
        // An all-digit string beyond int range, such as "3000000000", passes the check, and
        // Integer.valueOf then throws NumberFormatException.
        return NumberUtils.isDigits(value) ? Integer.valueOf(value) : null;
    }

    @Override
    public Integer getIntegerOrDefault(Long bizId, String paramName, Integer defaultValue) {
        Integer value = getInteger(bizId, paramName);
        // A stored non-numeric value falls back to defaultValue in the same way as a missing row.
        return value != null ? value : defaultValue;
    }

    @Override
    public SettingRespDto modSetting(SettingReqDto reqDto) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        // An explicit settingType wins; otherwise the type is resolved from the parameter name,
        // and it stays null when neither gives an enum.
        SettingEnum type = reqDto.getSettingType() != null ? reqDto.getSettingType() : SettingEnum.getEnum(reqDto.getParamName());
        log.info("modSetting, req:{}, bizId:{}", reqDto, user.getBizId());
        Date now = new Date();
        // 退款原因可有多条；退款方式每种一条
        Setting setting = type == SettingEnum.REFUND_REASON ? null
                : type == SettingEnum.REFUND_WAY ? findOne(user.getBizId(), reqDto.getParamName(), reqDto.getParamValue())
                : findOne(user.getBizId(), reqDto.getParamName());
        // REFUND_REASON never looks up an existing row, so every call for it inserts. REFUND_WAY
        // matches on name and value, so a new value adds a row and a repeated one updates it.
        // Every other type keeps one row per merchant and name.
        if (setting == null) {
            setting = new Setting();
            setting.setBizId(user.getBizId());
            setting.setCorpId(user.getCorpId());
            // The enum id is stored as a Long; a null type leaves the column null.
            setting.setType(type == null ? null : type.getId().longValue());
            setting.setParamName(reqDto.getParamName());
            setting.setParamValue(reqDto.getParamValue());
            setting.setStatus(reqDto.getStatus());
            setting.setCreateBy(user.getId());
            setting.setCreateTime(now);
            setting.setUpdateBy(user.getId());
            setting.setUpdateTime(now);
            settingMapper.insertSelective(setting);
        } else {
            setting.setParamValue(reqDto.getParamValue());
            setting.setStatus(reqDto.getStatus());
            setting.setUpdateBy(user.getId());
            setting.setUpdateTime(now);
            // Only value, status and the updater fields change; the found row keeps its merchant,
            // corporation, name and type.
            settingMapper.updateByPrimaryKeySelective(setting);
        }
        SettingRespDto respDto = new SettingRespDto();
        // For a new row the id is whatever insertSelective left on the entity.
        respDto.setSettingId(setting.getId());
        respDto.setBizId(setting.getBizId());
        respDto.setParamName(setting.getParamName());
        respDto.setParamValue(setting.getParamValue());
        // Status is echoed from the request rather than read from the saved row.
        respDto.setStatus(reqDto.getStatus());
        return respDto;
    }

    @Override
    public List<SettingRespDto> getSettingList(Long bizId, String paramValue, Integer type) {
        // The mapper query applies the merchant, type and value filters; status is left unset in
        // these DTOs.
        return settingMapper.getListByValue(bizId, type, paramValue).stream().map(setting -> {
            SettingRespDto respDto = new SettingRespDto();
            respDto.setSettingId(setting.getId());
            respDto.setBizId(setting.getBizId());
            respDto.setParamName(setting.getParamName());
            respDto.setParamValue(setting.getParamValue());
            return respDto;
        }).collect(Collectors.toList());
    }

    @Override
    public List<SettingRespDto> settingDetails(SettingEnum type) {
        Setting probe = new Setting();
        probe.setBizId(LoginUtils.getCurrentUserBizId());
        // The enum's name is used as the parameter name and the merchant comes from the login
        // context. This returns every row of that parameter for the current merchant, including
        // several refund reasons.
        probe.setParamName(type.getName());
        return settingMapper.select(probe).stream().map(setting -> {
            SettingRespDto respDto = new SettingRespDto();
            respDto.setSettingId(setting.getId());
            respDto.setBizId(setting.getBizId());
            respDto.setParamName(setting.getParamName());
            respDto.setParamValue(setting.getParamValue());
            respDto.setStatus(setting.getStatus());
            return respDto;
        }).collect(Collectors.toList());
    }

    @Override
    public boolean getMobileEncrypt(Long bizId) {
        // Only the exact stored value "1" turns encryption on; a missing row, null or any other
        // text gives false.
        return "1".equals(getSettingDetail(bizId, SettingEnum.MOBILE_ENCRYPT.getName()));
    }

    private Setting findOne(Long bizId, String paramName) {
        return findOne(bizId, paramName, null);
    }

    /** 商户某参数的一条；paramValue 不为空时取值相同的那条 */
    private Setting findOne(Long bizId, String paramName, String paramValue) {
        Setting probe = new Setting();
        probe.setBizId(bizId);
        probe.setParamName(paramName);
        probe.setParamValue(paramValue);
        List<Setting> list = settingMapper.select(probe);
        // When several rows match, the first one returned by the mapper is used.
        return list.isEmpty() ? null : list.get(0);
    }
}
