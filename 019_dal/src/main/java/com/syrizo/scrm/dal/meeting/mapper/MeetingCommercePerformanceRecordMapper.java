/*
 * Generic tk.mybatis CRUD for MeetingCommercePerformanceRecord, with no queries of its own.
 */
package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingCommercePerformanceRecord;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingCommercePerformanceRecordMapper extends Mapper<MeetingCommercePerformanceRecord> {
}
