/*
 * Stores and evaluates the auto-pass setting for one work cycle of a plan group, keyed by corp,
 * plan, group and cycle id. saveAutoPass inserts or updates the setting and turns the DTO's HH:mm
 * strings into times. getAutoPassConfig turns the row back into those strings. curCycleAutoPass
 * returns 1 or 0 for whether auto pass applies at the current minute. All three read the row
 * through getRegionPlanAutoPass, so they share one lookup.
 */
package com.syrizo.scrm.regionplan.service.impl;

import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.AutoPassType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.region.entity.RegionPlanAutoPassConfig;
import com.syrizo.scrm.dal.region.mapper.RegionPlanAutoPassConfigMapper;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;
import com.syrizo.scrm.regionplan.service.RegionPlanAutoPassService;

import java.util.Date;

import javax.annotation.Resource;

import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Service;

@Service
@SuppressWarnings("all")
@Slf4j
public class RegionPlanAutoPassServiceImpl implements RegionPlanAutoPassService {
    /**
     * Mapper holding the auto-pass rows; its query queryAutoPassConfig is reached only through
     * getRegionPlanAutoPass.
     */
    @Resource
    private RegionPlanAutoPassConfigMapper regionPlanAutoPassConfigMapper;

    @Override
    public void saveAutoPass(Long planId, Long planGroupId, Long planWorkCycleId, AutoPassDto autoPassDto) {
        // Corp, biz and operator come from the login context, so the row is written under the
        // caller's own corp rather than a parameter.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Date curDate = new Date();

        // Whether a row already exists decides between update and insert, so repeated saves update
        // that row rather than adding another.
        RegionPlanAutoPassConfig autoPassConfig = getRegionPlanAutoPass(corpId, planId, planGroupId, planWorkCycleId);

        if (autoPassConfig != null) {
            autoPassConfig.setAutoPass(autoPassDto.getIsAutoPass());
            autoPassConfig.setAutoPassType(autoPassDto.getType());

            // Start and end are parsed only for the time-window type; for other types the loaded
            // row keeps whatever window it already had.
            if (autoPassDto.getType() == AutoPassType.TIME_PASS_TYPE.getValue()) {
                autoPassConfig.setPassStart(DateUtil.getDate(autoPassDto.getStartTime(), "HH:mm"));
                autoPassConfig.setPassEnd(DateUtil.getDate(autoPassDto.getEndTime(), "HH:mm"));
            }

            autoPassConfig.setUpdateBy(userInfo.getId());
            autoPassConfig.setUpdateTime(curDate);

            // Only the auto-pass fields, the window and the update stamp are changed here; bizId,
            // the keys and the creation data stay as loaded.
            regionPlanAutoPassConfigMapper.updateByPrimaryKeySelective(autoPassConfig);
        } else {
            // No row yet: a full record is built with the operator as creator and updater and
            // isDeleted 0.
            autoPassConfig = new RegionPlanAutoPassConfig();

            autoPassConfig.setBizId(bizId);
            autoPassConfig.setCorpId(corpId);
            autoPassConfig.setPlanId(planId);
            autoPassConfig.setPlanGroupId(planGroupId);
            autoPassConfig.setPlanWorkCycleId(planWorkCycleId);
            autoPassConfig.setAutoPass(autoPassDto.getIsAutoPass());
            autoPassConfig.setAutoPassType(autoPassDto.getType());

            // For other types passStart and passEnd stay unset on the new row.
            if (autoPassDto.getType() == AutoPassType.TIME_PASS_TYPE.getValue()) {
                autoPassConfig.setPassStart(DateUtil.getDate(autoPassDto.getStartTime(), "HH:mm"));
                autoPassConfig.setPassEnd(DateUtil.getDate(autoPassDto.getEndTime(), "HH:mm"));
            }

            autoPassConfig.setCreateBy(userInfo.getId());
            autoPassConfig.setUpdateBy(userInfo.getId());
            autoPassConfig.setUpdateTime(curDate);
            autoPassConfig.setCreateTime(curDate);
            autoPassConfig.setIsDeleted(0);

            regionPlanAutoPassConfigMapper.insertSelective(autoPassConfig);
        }
    }

    @Override
    public RegionPlanAutoPassConfig getRegionPlanAutoPass(String corpId, Long planId, Long planGroupId, Long planWorkCycleId) {
        return regionPlanAutoPassConfigMapper.queryAutoPassConfig(corpId, planId, planGroupId, planWorkCycleId);
    }

    @Override
    public AutoPassDto getAutoPassConfig(String corpId, Long planId, Long planGroupId, Long planWorkCycleId) {
        RegionPlanAutoPassConfig autoPassConfig = getRegionPlanAutoPass(corpId, planId, planGroupId, planWorkCycleId);
        // A missing row yields null rather than a default DTO, so callers must handle that case.
        if (autoPassConfig == null) {
            log.info("auto pass config corpId: {}, planId: {}, planGroupId: {}, planWorkCycleId: {}", corpId, planId, planGroupId, planWorkCycleId);
            return null;
        }

        AutoPassDto autoPassDto = new AutoPassDto();
        autoPassDto.setIsAutoPass(autoPassConfig.getAutoPass());
        autoPassDto.setType(autoPassConfig.getAutoPassType());

        // Times are formatted back to HH:mm only for the time-window type; for other types start
        // and end stay unset.
        if (autoPassDto.getType() == AutoPassType.TIME_PASS_TYPE.getValue()) {
            autoPassDto.setStartTime(DateUtil.dateToDateString(autoPassConfig.getPassStart(), "HH:mm"));
            autoPassDto.setEndTime(DateUtil.dateToDateString(autoPassConfig.getPassEnd(), "HH:mm"));
        }

        return autoPassDto;
    }

    @Override
    public int curCycleAutoPass(String corpId, Long planId, Long planGroupId, Long planWorkCycleId) {
        RegionPlanAutoPassConfig autoPassConfig = getRegionPlanAutoPass(corpId, planId, planGroupId, planWorkCycleId);
        // Formats the current time as HH:mm and parses it back, dropping date, seconds and millis,
        // so it compares on the same footing as the stored window times, which were also parsed
        // from HH:mm.
        Date curTime = DateUtil.getDate(DateUtil.dateToDateString(new Date(), "HH:mm"), "HH:mm");

        // With no config the cycle counts as auto-passed (1).
        if (autoPassConfig == null) {
            return 1;
        }

        // When auto pass is switched off the method returns 0, whatever the type or window.
        if (autoPassConfig.getAutoPass() == 0) {
            return 0;
        }

        if (autoPassConfig.getAutoPassType() == AutoPassType.DAY_PASS_TYPE.getValue()) {
            return 1;
        }

        if (autoPassConfig.getAutoPassType() == AutoPassType.TIME_PASS_TYPE.getValue()) {
            // Start is inclusive and end exclusive: with a 09:00–18:00 window, a current time of
            // 09:00 returns 1 and 18:00 returns 0.
            if (autoPassConfig.getPassStart().compareTo(curTime) <= 0 && autoPassConfig.getPassEnd().after(curTime)) {
                return 1;
            }

            return 0;
        }

        // Any other type value falls through to 1.
        return 1;
    }

    @Override
    public void delCycleAutoPass(String corpId, Long planId, Long planGroupId, String planWorkCycleNum, Long userId) {
        // Deletion is keyed by the work cycle number string, not the cycle id the other methods
        // use, and passes the operator id through.
        regionPlanAutoPassConfigMapper.delCycleAutoPassByWorkCycleNum(corpId, planId, planGroupId, planWorkCycleNum, userId);
    }
}
