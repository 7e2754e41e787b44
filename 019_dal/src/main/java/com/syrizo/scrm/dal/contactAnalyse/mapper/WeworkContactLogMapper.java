package com.syrizo.scrm.dal.contactAnalyse.mapper;

import com.syrizo.scrm.dal.contactAnalyse.entity.WeworkContactLog;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactLogMapper extends Mapper<WeworkContactLog> {
}
