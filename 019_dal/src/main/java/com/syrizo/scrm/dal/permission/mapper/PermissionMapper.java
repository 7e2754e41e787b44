package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.permission.entity.Permission;

import tk.mybatis.mapper.common.Mapper;

public interface PermissionMapper extends Mapper<Permission> {
}
