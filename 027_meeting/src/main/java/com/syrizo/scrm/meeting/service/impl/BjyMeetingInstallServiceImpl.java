/*
 * Handles installing or updating a binding for this app by parsing the binding's JSON config,
 * saving the binding back with that config re-serialized, then creating or updating the business's
 * meeting setting from the config's URL, id and key. Install and update run the same private
 * method, so the binding is always rewritten first and the setting second. A repeated call updates
 * the setting that getSetting finds for the bizId rather than inserting another.
 */
package com.syrizo.scrm.meeting.service.impl;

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

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

@Service
@Slf4j
public class BjyMeetingInstallServiceImpl implements AppInstallService {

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
        addOrModBjySetting(bindings);
    }

    @Override
    public void update(AppBindings bindings) {
        addOrModBjySetting(bindings);
    }

    private void addOrModBjySetting(AppBindings bindings) {
        AppOpenBaseReqDto reqDto = null;
        // With a blank config the method returns early, so neither the binding nor the meeting
        // setting is written.
        if (StringUtils.isBlank(bindings.getConfigJson())) {
            log.info("getConfigJson is null");
            return;
        }
        try {
            // the config json carries the bjy key, so it is not logged
            log.info("BjyMeetingInstall getConfigJson, bizId: {}", bindings.getBizId());
            reqDto = JacksonUtil.str2Obj(bindings.getConfigJson(), AppOpenBaseReqDto.class);
        } catch (IOException e) {
            log.error("reqDto  str2Obj error", e);
        }
        if (ObjectUtils.isEmpty(reqDto)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "bjy会议参数配置为空");
        }
        bindings.setUpdateBy(-1L);//更新人id
        bindings.setUpdateTime(new Date());
        // The stored JSON becomes whatever obj2Str produces from the parsed DTO, not the text that
        // came in.
        bindings.setConfigJson(JacksonUtil.obj2Str(reqDto));
        bindingsMapper.updateByPrimaryKey(bindings);
        log.info("addOrModBjySetting params, url: {}, fkId: {}", reqDto.getUrl(), reqDto.getFkId());

        // The setting is looked up by bizId: when absent, a new row gets a number from idGen plus
        // the corp id and creation fields; otherwise only the update fields and the three config
        // values are overwritten.
        MeetingSetting setting = settingMapper.getSetting(bindings.getBizId());
        if (setting == null) {
            setting = new MeetingSetting();
            setting.setNum(idGen.getNum());
            setting.setBizId(bindings.getBizId());
            setting.setCorpId(bindings.getCorpId());
            setting.setCreateBy(-1L);//创建人id
            setting.setCreateTime(new Date());
            setting.setUpdateTime(new Date());
            setting.setDominSite(reqDto.getUrl());
            setting.setBjyId(reqDto.getFkId());
            setting.setBjyKey(reqDto.getFkKey());
            settingMapper.insertSelective(setting);
        } else {
            setting.setUpdateBy(-1L);//更新人id
            setting.setUpdateTime(new Date());
            setting.setDominSite(reqDto.getUrl());
            setting.setBjyId(reqDto.getFkId());
            setting.setBjyKey(reqDto.getFkKey());
            settingMapper.updateByPrimaryKey(setting);
        }
    }
}
