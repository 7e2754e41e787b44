package com.syrizo.scrm.dal.group.mapper;

import com.syrizo.scrm.dal.group.entity.CommonGroup;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CommonGroupMapper extends Mapper<CommonGroup> {
}
