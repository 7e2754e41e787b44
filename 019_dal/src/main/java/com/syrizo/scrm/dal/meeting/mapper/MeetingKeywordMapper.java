/*
 * Gives generic tk.mybatis create, read, update and delete access to MeetingKeyword rows, with no
 * custom queries of its own.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingKeyword;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingKeywordMapper extends Mapper<MeetingKeyword> {
}
