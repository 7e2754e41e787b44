package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.permission.entity.UserRole;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface UserRoleMapper extends Mapper<UserRole> {
}
