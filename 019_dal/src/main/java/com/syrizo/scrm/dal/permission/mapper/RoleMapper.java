package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.permission.entity.Role;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RoleMapper extends Mapper<Role> {
}
