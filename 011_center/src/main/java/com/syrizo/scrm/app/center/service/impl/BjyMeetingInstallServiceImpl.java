/*
 * Installing and updating the app identified by the configured code both run one routine. It
 * parses the binding's configJson into a request DTO, writes that DTO back to the binding as JSON
 * and saves the binding. It then creates or updates the meeting setting for the binding's bizId
 * with the DTO's url, fkId and fkKey. A blank configJson ends the call before any write. A parse
 * that fails or yields null throws a BusinessException, also before any write. Every change is
 * stamped with -1 as the acting user.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.AppOpenBaseReqDto;
import com.syrizo.scrm.common.service.AppInstallService;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
public class BjyMeetingInstallServiceImpl implements AppInstallService {

    private static final Logger log = LoggerFactory.getLogger(BjyMeetingInstallServiceImpl.class);

    /**
     * Injected from the property app.bjyMeeting.appCode and returned by getAppCode.
     */
    @Value("${app.bjyMeeting.appCode}")
    private String appCode;

    @Autowired
    private AppBindingsMapper bindingsMapper;
    @Autowired
    private MeetingSettingMapper settingMapper;
    @Autowired
    private IdGen idGen;

    @Override
    public String getAppCode() {
        return appCode;
    }

    @Override
    public void install(AppBindings bindings) {
        this.addOrModBjySetting(bindings);
    }

    @Override
    public void update(AppBindings bindings) {
        this.addOrModBjySetting(bindings);
    }

    /**
     * Install and update share this body, so calling either one on the same bizId gives the same
     * stored result.
     */
    private void addOrModBjySetting(AppBindings bindings) {
        AppOpenBaseReqDto reqDto = null;
        if (StringUtils.isBlank(bindings.getConfigJson())) {
            log.info("getConfigJson is null");
            return;
        }
        try {
            // the config json carries the key and secret, so it is not logged
            log.info("BjyMeetingInstall parse configJson, bizId: {}", bindings.getBizId());
            // On IOException the error is only logged and reqDto stays null, so the check below
            // turns the failure into a BusinessException.
            reqDto = JacksonUtil.str2Obj(bindings.getConfigJson(), AppOpenBaseReqDto.class);
        } catch (IOException e) {
            log.error("reqDto  str2Obj error", e);
        }
        if (ObjectUtils.isEmpty(reqDto)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "bjy会议参数配置为空");
        }
        bindings.setUpdateBy(-1L);
        bindings.setUpdateTime(new Date());
        // Replaces the stored JSON with the DTO serialized back, so the saved form follows the
        // DTO's fields.
        bindings.setConfigJson(JacksonUtil.obj2Str(reqDto));
        bindingsMapper.updateByPrimaryKey(bindings);
        // fkKey is left out of this log line.
        log.info("addOrModBjySetting params: appId={}, url={}, fkId={}", reqDto.getAppId(), reqDto.getUrl(),
                reqDto.getFkId());
        // There is one setting per bizId: an existing row is updated in place, otherwise a new row
        // is inserted.
        MeetingSetting setting = settingMapper.getSetting(bindings.getBizId());
        if (setting == null) {
            setting = new MeetingSetting();
            // num comes from idGen, and bizId and corpId are copied from the binding.
            setting.setNum(idGen.getNum());
            setting.setBizId(bindings.getBizId());
            setting.setCorpId(bindings.getCorpId());
            setting.setCreateBy(-1L);
            setting.setCreateTime(new Date());
            setting.setUpdateTime(new Date());
            setting.setDominSite(reqDto.getUrl());
            setting.setBjyId(reqDto.getFkId());
            setting.setBjyKey(reqDto.getFkKey());
            settingMapper.insertSelective(setting);
        } else {
            setting.setUpdateBy(-1L);
            setting.setUpdateTime(new Date());
            setting.setDominSite(reqDto.getUrl());
            setting.setBjyId(reqDto.getFkId());
            setting.setBjyKey(reqDto.getFkKey());
            // A full-row update of the fetched setting, so its other columns are written back as
            // they were read.
            settingMapper.updateByPrimaryKey(setting);
        }
    }

}
