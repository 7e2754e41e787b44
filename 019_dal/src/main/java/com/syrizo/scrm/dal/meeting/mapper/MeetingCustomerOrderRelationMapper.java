package com.syrizo.scrm.dal.meeting.mapper;

import com.syrizo.scrm.dal.meeting.entity.MeetingCustomerOrderRelation;

import tk.mybatis.mapper.common.Mapper;

public interface MeetingCustomerOrderRelationMapper extends Mapper<MeetingCustomerOrderRelation> {
}
