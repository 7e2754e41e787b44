package com.syrizo.scrm.dal.official.fans.mapper;

import com.syrizo.scrm.dal.official.fans.entity.OfficialAccountFans;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OfficialAccountFansMapper extends Mapper<OfficialAccountFans> {
}
