/*
 * Keeps a binding's stored configuration and a per-business tab URL setting in step when the app
 * with the configured code is installed or updated; both paths run the same routine. The routine
 * parses the binding's JSON into AppOpenBaseReqDto and saves the binding back with refreshed audit
 * fields. When all four connection fields are present, it then creates or updates the single
 * TabUrlParamsConfig row of type 1 for the binding's business and corp.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.AppOpenBaseReqDto;
import com.syrizo.scrm.common.service.AppInstallService;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import com.syrizo.scrm.dal.wework.entity.TabUrlParamsConfig;
import com.syrizo.scrm.dal.wework.mapper.TabUrlParamsConfigMapper;
import com.syrizo.scrm.wework.tab.dto.TabUrlParamsConfigDto;

import java.io.IOException;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * bjy网校安装
 */
@Service
public class BjyNetSchoolInstallServiceImpl implements AppInstallService {

    private static final Logger log = LoggerFactory.getLogger(BjyNetSchoolInstallServiceImpl.class);
    @Value("${app.bjyNetSchool.appCode}")
    private String appCode;
    @Autowired
    private AppBindingsMapper bindingsMapper;
    @Autowired
    private TabUrlParamsConfigMapper tabUrlParamsConfigMapper;

    @Override
    public String getAppCode() {
        return appCode;
    }


    /**
     * 初始化安装
     *
     * @param bindings
     */
    @Override
    public void install(AppBindings bindings) {
        addOrModNetSchoolSetting(bindings);
    }

    /**
     * 初始化编辑
     *
     * @param bindings
     */
    @Override
    public void update(AppBindings bindings) {
        addOrModNetSchoolSetting(bindings);
    }

    /**
     * Order matters here: the binding is saved before the field check, so a config with a missing
     * field still updates the binding but leaves the tab setting untouched.
     */
    private void addOrModNetSchoolSetting(AppBindings bindings){
        AppOpenBaseReqDto reqDto = null;
        // A blank config means there is nothing to sync, so this returns quietly, unlike a config
        // that fails to parse.
        if (StringUtils.isBlank(bindings.getConfigJson())){
            log.info("getConfigJson is null");
            return;
        }
        try {
            log.info("BjyNetSchoolInstall bizId: {}", bindings.getBizId());
            // A parse failure is only logged here and leaves reqDto null, so the check below turns
            // it into a BusinessException.
            reqDto = JacksonUtil.str2Obj(bindings.getConfigJson(), AppOpenBaseReqDto.class);
        } catch (IOException e) {
            log.error("reqDto  str2Obj error", e);
        }
        if (ObjectUtils.isEmpty(reqDto)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "bjy会议参数配置为空");
        }
        //更新用户授权的反显信息
        bindings.setUpdateBy(-1L);
        bindings.setUpdateTime(new Date());
        // Writing back the re-serialized DTO means the stored JSON holds only what the DTO
        // serializes.
        bindings.setConfigJson(JacksonUtil.obj2Str(reqDto));
        // updateByPrimaryKey writes every column of the binding, not only the changed ones.
        bindingsMapper.updateByPrimaryKey(bindings);
        if (StringUtils.isEmpty(reqDto.getUrl()) || StringUtils.isEmpty(reqDto.getFkId()) || StringUtils.isEmpty(reqDto.getFkKey()) || StringUtils.isEmpty(reqDto.getFkSecret())) {
            log.warn("url || fkId || fkKey || fkSecret 4个参数中有为空的");
            return;
        }
        TabUrlParamsConfigDto params = new TabUrlParamsConfigDto();
        params.setUrl(reqDto.getUrl());
        // The fk fields map onto the wx fields of the tab config.
        params.setWxId(reqDto.getFkId());
        params.setWxKey(reqDto.getFkKey());
        params.setWxSecretKey(reqDto.getFkSecret());
        log.info("addOrModNetSchoolSetting url: {}, wxId: {}", params.getUrl(), reqDto.getFkId());
        TabUrlParamsConfig config = new TabUrlParamsConfig();
        config.setBizId(bindings.getBizId());
        config.setCorpId(bindings.getCorpId());
        config.setConfigType(1);
        // Looks up the existing row by business, corp and config type 1; a null result leads to a
        // new row built with its create fields set.
        config = tabUrlParamsConfigMapper.selectOne(config);
        if (config == null) {
            config = new TabUrlParamsConfig();
            config.setBizId(bindings.getBizId());
            config.setCorpId(bindings.getCorpId());
            config.setConfigType(1);
            config.setCreateBy(-1L);
            config.setCreateTime(new Date());
        }
        config.setUrl(params.getUrl());
        config.setConfigJson(JacksonUtil.obj2Str(params));
        config.setUpdateBy(-1L);
        config.setUpdateTime(new Date());
        // A row without an id came from the branch above and is inserted; a row that was loaded is
        // updated selectively.
        if (config.getId() == null) {
            tabUrlParamsConfigMapper.insertSelective(config);
        } else {
            tabUrlParamsConfigMapper.updateByPrimaryKeySelective(config);
        }
    }
}
