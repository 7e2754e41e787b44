package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.Meeting;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingMapper extends Mapper<Meeting> {
    List<Meeting> queryMeetingList(@Param("corpId") String corpId);
}
