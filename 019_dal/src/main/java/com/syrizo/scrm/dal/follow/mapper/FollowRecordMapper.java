package com.syrizo.scrm.dal.follow.mapper;

import com.syrizo.scrm.dal.follow.entity.FollowRecord;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface FollowRecordMapper extends Mapper<FollowRecord> {
}
