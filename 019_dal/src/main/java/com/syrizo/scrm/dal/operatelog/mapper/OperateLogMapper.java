package com.syrizo.scrm.dal.operatelog.mapper;

import com.syrizo.scrm.dal.operatelog.entity.OperateLog;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OperateLogMapper extends Mapper<OperateLog> {
}
