package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.CustomerStageReason;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerStageReasonMapper extends Mapper<CustomerStageReason> {
}
