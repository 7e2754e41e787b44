package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.CustomerStage;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerStageMapper extends Mapper<CustomerStage> {
}
