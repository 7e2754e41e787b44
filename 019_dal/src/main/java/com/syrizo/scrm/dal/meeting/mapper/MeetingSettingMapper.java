/*
 * Keeps each merchant's live-streaming setting: domain, provider account and bjyJson.
 * queryUnboundSetting finds rows whose bjyJson is still empty, and updateBjyJsonById fills them in
 * after the account has been pushed.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.dto.MeetingSettingInfo;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingSettingMapper extends Mapper<MeetingSetting> {
    /**
     * Looks up by enterprise id rather than bizId; a single-object return, so MyBatis throws if
     * more than one row matches.
     */
    MeetingSetting getSettingByCorpId(@Param("corpId") String corpId);

    /** 商户当前(最新、未删除)的配置 */
    MeetingSetting getSetting(@Param("bizId") Long bizId);

    /**
     * Declared separately from the inherited insert, so its column handling is whatever its own
     * mapped statement says.
     */
    int saveSetting(MeetingSetting setting);

    /** 按 num + bizId 修改域名、百家云账号和 bjyJson */
    int updateSetting(MeetingSettingInfo settingInfo);

    /** 未删除、账号配置还没推给百家云(bjyJson 为空)的配置 */
    List<MeetingSetting> queryUnboundSetting();

    /**
     * Writes bjyJson by row id, which takes a row out of the queryUnboundSetting results.
     */
    int updateBjyJsonById(MeetingSettingInfo settingInfo);

    /** 使用该百家云账号(未删除)的配置 */
    List<MeetingSetting> getSettingByPartnerId(@Param("bjyId") String bjyId);
}
