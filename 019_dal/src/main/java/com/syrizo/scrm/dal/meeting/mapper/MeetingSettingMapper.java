package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingSettingMapper extends Mapper<MeetingSetting> {
    MeetingSetting getSettingByCorpId(@Param("corpId") String corpId);
}
