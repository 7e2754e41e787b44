package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.permission.entity.Role;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RoleMapper extends Mapper<Role> {
    int batchInsert(@Param("list") List<Role> list);
    Role selectRoleById(@Param("id") Long id, @Param("bizId") Long bizId);
    Integer selectOrgTypeByRoleId(@Param("id") Long id);
    Integer getOrgTypeByCorpIdAndRoleName(@Param("corpId") String corpId, @Param("name") String name);
    Long getSystemRoleIdByCorpIdAndRoleName(@Param("corpId") String corpId, @Param("name") String name);
    /** 角色名 -> 系统角色 id */
    @MapF2F
    Map<String, Long> getSystemRoleIdByRoleNames(@Param("corpId") String corpId, @Param("names") Collection<String> names);
}
