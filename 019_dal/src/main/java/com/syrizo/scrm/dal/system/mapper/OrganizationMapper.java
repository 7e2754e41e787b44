package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.Organization;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface OrganizationMapper extends Mapper<Organization> {
}
