package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.meeting.entity.MeetingJoinQuitLog;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingJoinQuitLogMapper extends Mapper<MeetingJoinQuitLog> {
    List<MeetingJoinQuitLog> meetingLogPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
}
