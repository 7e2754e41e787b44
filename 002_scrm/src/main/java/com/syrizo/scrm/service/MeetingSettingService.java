/*
 * Defines operations to add and modify a meeting setting, read its details, and look a setting up
 * by corp id or by business id.
 */
package com.syrizo.scrm.service;

import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dto.req.SettingAddReqDto;
import com.syrizo.scrm.dto.req.SettingBaseDto;

import org.apache.ibatis.annotations.Param;

public interface MeetingSettingService {
    /**
     * 添加客服配置
     * @param req
     */
    void addSetting(SettingAddReqDto req);
    /**
     * 修改客服配置
     * @param req
     */
    void modSetting(SettingBaseDto req);
    /**
     * 查询详情
     */
    SettingBaseDto getSettingDetail();

    /**
     * Unlike the Long ids used elsewhere, the corp id here is passed as a String.
     */
    MeetingSetting getSettingByCorpId(@Param("corpId") String corpId);

    MeetingSetting getSettingByBizId(Long bizId);
}
