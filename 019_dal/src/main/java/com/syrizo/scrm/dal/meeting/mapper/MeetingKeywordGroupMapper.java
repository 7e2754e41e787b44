/*
 * Generic tk.mybatis CRUD for MeetingKeywordGroup, with no queries of its own.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingKeywordGroup;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingKeywordGroupMapper extends Mapper<MeetingKeywordGroup> {
}
