package com.syrizo.scrm.dal.group.mapper;

import com.syrizo.scrm.dal.group.entity.CommonGroupRel;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CommonGroupRelMapper extends Mapper<CommonGroupRel> {
}
