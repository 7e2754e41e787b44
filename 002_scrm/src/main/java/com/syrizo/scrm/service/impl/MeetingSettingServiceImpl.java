/*
 * Stores the live-meeting settings of each business (domain site, partner id and key) and pushes a
 * callback configuration to the partner platform through BjyPartnerService. The request and
 * response JSON are recorded on the setting row. Adding and modifying both validate the request,
 * write the row, call configInfoToBjy, save the JSON it returns (null when the push fails), and
 * then refresh the setting cache on a bounded thread pool. At startup, afterPropertiesSet repeats
 * the push for every setting the mapper reports as unbound. configInfoToBjy builds the callback
 * URLs from PlaceHolderService values and returns the parameters, the response and the URL as one
 * JSON map.
 */
package com.syrizo.scrm.service.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.impl.PlaceHolderService;
import com.syrizo.scrm.common.utils.BaijiacloudParamBuildUtils;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.UrlUtils;
import com.syrizo.scrm.dal.meeting.dto.MeetingSettingInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dto.req.SettingAddReqDto;
import com.syrizo.scrm.dto.req.SettingBaseDto;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingSettingService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeetingSettingServiceImpl implements MeetingSettingService, InitializingBean {

    private static final Logger log = LoggerFactory.getLogger(MeetingSettingServiceImpl.class);

    @Autowired
    private MeetingSettingMapper settingMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private BjyPartnerService bjyPartnerService;

    @Resource
    private PlaceHolderService placeHolderService;

    @Resource
    private MeetingCacheService meetingCacheService;

    /**
     * The CPU count sets the pool bounds below.
     */
    private final int size = Runtime.getRuntime().availableProcessors();
    /**
     * On 4 CPUs the pool keeps 4 threads and grows to 8 only after 1024 tasks are queued. Threads
     * above the core count stop after 10 idle seconds. When both limits are reached,
     * CallerRunsPolicy runs the task on the submitting thread instead of rejecting it.
     */
    private final ExecutorService threadPool =
            new ThreadPoolExecutor(size, size * 2, 10L, TimeUnit.SECONDS, new LinkedBlockingDeque<>(1024),
                    new NamedThreadFactory("meetingSettingService"), new ThreadPoolExecutor.CallerRunsPolicy());


    @Override
    public void addSetting(SettingAddReqDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("get userID = #{}, and bizId = #{}, and corpId = #{}", userInfo.getId(), userInfo.getBizId(),
                userInfo.getCorpId());
        // Validation runs before any entity is built or stored, so a rejected request writes
        // nothing.
        reqDto.validate();
        MeetingSetting setting = new MeetingSetting();
        setting.setNum(idGen.getNum());
        setting.setBizId(userInfo.getBizId());
        setting.setCorpId(userInfo.getCorpId());
        setting.setCreateBy(userInfo.getId());
        setting.setCreateTime(new Date());
        setting.setUpdateTime(new Date());
        setting.setDominSite(reqDto.getDominSite());
        setting.setBjyId(reqDto.getBjyId());
        setting.setBjyKey(reqDto.getBjyKey());


        settingMapper.saveSetting(setting);

        // A failed config push must not block saving the setting; the row keeps a null bjyJson
        // instead.
        String resultJson = null;
        try {
            // Called after the row is saved, since the partner key is read from the stored row of
            // this partner id.
            resultJson = configInfoToBjy(userInfo.getBizId(), reqDto.getBjyId(), YnEnum.YES.getValue());
        } catch (Exception e) {
            log.error("同步配置信息失败，bizId:{}", userInfo.getBizId(), e);
        }
        MeetingSettingInfo update = new MeetingSettingInfo();
        // The update targets the new row through the id read back from the saved entity.
        update.setId(setting.getId());
        update.setBjyJson(resultJson);
        settingMapper.updateBjyJsonById(update);

        // 配置缓存
        threadPool.submit(() -> {
            MeetingSetting meetingSetting = getSettingByBizId(userInfo.getBizId());
            meetingCacheService.setMeetingSetting(userInfo.getBizId(), meetingSetting);
        });
    }

    @Override
    public void modSetting(SettingBaseDto reqDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("get userID = #{}, and bizId = #{}, and corpId = #{}", userInfo.getId(), userInfo.getBizId(),
                userInfo.getCorpId());
        reqDto.validate();
        MeetingSettingInfo settingInfo =
                new MeetingSettingInfo(reqDto.getDominSite(), reqDto.getBjyId(), reqDto.getBjyKey(), userInfo.getId(),
                        reqDto.getId(), userInfo.getBizId());


        // The first update stores the submitted fields, and the second, after the push, adds the
        // bjyJson result.
        settingMapper.updateSetting(settingInfo);

        String resultJson = null;
        try {
            // As in addSetting, it runs after updateSetting, so the submitted partner id is pushed
            // with the key stored for it.
            resultJson = configInfoToBjy(userInfo.getBizId(), reqDto.getBjyId(), YnEnum.YES.getValue());
        } catch (Exception e) {
            log.error("同步配置信息失败，bizId:{}", userInfo.getBizId(), e);
        }
        settingInfo.setBjyJson(resultJson);
        settingMapper.updateSetting(settingInfo);

        // 配置缓存
        threadPool.submit(() -> {
            MeetingSetting meetingSetting = getSettingByBizId(userInfo.getBizId());
            meetingCacheService.setMeetingSetting(userInfo.getBizId(), meetingSetting);
        });


    }

    @Override
    public SettingBaseDto getSettingDetail() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("get userID = #{}, and bizId = #{}, and corpId = #{}", userInfo.getId(), userInfo.getBizId(),
                userInfo.getCorpId());
        MeetingSetting setting = settingMapper.getSetting(userInfo.getBizId());
        // Returns null when the current business has no setting row.
        if (Objects.nonNull(setting)) {
            SettingBaseDto resp = SettingBaseDto.from(setting);
            return resp;
        }
        return null;
    }

    @Override
    public MeetingSetting getSettingByCorpId(String corpId) {
        return settingMapper.getSettingByCorpId(corpId);
    }

    @Override
    public MeetingSetting getSettingByBizId(Long bizId) {
        return settingMapper.getSetting(bizId);
    }


    /**
     * Runs once after Spring injects the dependencies. An exception from the query or an update
     * escapes this method and stops creation of the bean, but a failed push is only logged.
     */
    @Override
    public void afterPropertiesSet() throws Exception {
        List<MeetingSetting> meetingSettings = settingMapper.queryUnboundSetting();
        if (CollectionUtils.isEmpty(meetingSettings)) {
            return;
        }

        for (MeetingSetting meetingSetting : meetingSettings) {
            String resultJson = null;
            try {
                // Passing YES lets a row with a blank partner id fall back to the id stored for
                // its business.
                resultJson = configInfoToBjy(meetingSetting.getBizId(), meetingSetting.getBjyId(),
                        YnEnum.YES.getValue());
            } catch (Exception e) {
                log.error("同步配置信息失败，bizId:{}", meetingSetting.getBizId(), e);
            }

            MeetingSettingInfo update = new MeetingSettingInfo();
            update.setId(meetingSetting.getId());
            update.setBjyJson(resultJson);
            settingMapper.updateBjyJsonById(update);
        }

    }

    /**
     * @param bizId
     * @param isModify 区分是否是修改
     */
    public String configInfoToBjy(Long bizId, String bjyId, Integer isModify) {
        // scrm域名
        String domain = UrlUtils
                .assembleUrl(placeHolderService.getScrmProtocal(), placeHolderService.getScrmMeetingBjyCallback());
        // 拼接成完整的拦截关键字回调地址
        String keywordCallBackUrl = UrlUtils.assembleUrl(domain, placeHolderService.getLiveChatKeywordCallBack());
        // 用户相关事件回调地址
        String userEventCallbackUrl = UrlUtils.assembleUrl(domain, placeHolderService.getUserEventCallbackUrl());

        // The parameters depend only on PlaceHolderService values, so every business sends the
        // same configuration. Only the partner id differs.
        Map<String, String> param = BaijiacloudParamBuildUtils
                .buildConfigParam(keywordCallBackUrl, placeHolderService.getEnableLivechatKeyword(),
                        placeHolderService.getEnableUseEventCallback(), userEventCallbackUrl,
                        placeHolderService.getEnableLiveSellPcStudent(), placeHolderService.getEnabelUserLuckyBag());

        // The fallback applies only when isModify equals YES and no partner id was given. Every
        // caller in this class passes YES.
        if (YnEnum.YES.getValue().equals(isModify) && StringUtils.isBlank(bjyId)) {
            MeetingSetting setting = settingMapper.getSetting(bizId);
            // A missing row, a row marked deleted (isDeleted 1), or a blank stored id ends the
            // method with null, and nothing is posted.
            if (setting == null || setting.getIsDeleted().intValue() == 1 || StringUtils.isBlank(setting.getBjyId())) {
                log.info("not config meetingSetting bizId: {}", bizId);
                return null;
            }
            bjyId = setting.getBjyId();
        }

        // The call is not wrapped here, so its exceptions reach the callers, which log them and
        // store null.
        JSONObject response = bjyPartnerService.bjyPost(bjyId, placeHolderService.getAccountConfigUrl(), param);

        // 保存账号配置查询参数，包含请求参数和返回响应
        Map<String, String> result = Maps.newHashMap();
        // Each value is itself a JSON string, so the nested JSON and the quoted URL are stored
        // escaped inside the outer object.
        result.put("param", JSON.toJSONString(param));
        result.put("response", JSON.toJSONString(response));
        result.put("url", JSON.toJSONString(placeHolderService.getAccountConfigUrl()));
        return JSON.toJSONString(result);
    }


}
