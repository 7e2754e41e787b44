package com.syrizo.scrm.dal.system.mapper;

import java.util.Set;

import org.apache.ibatis.annotations.Param;

/**
 * 系统角色类型的默认菜单
 */
public interface SystemRoleMenuMapper {

    /** 系统角色类型的默认菜单编码 */
    Set<String> selectByType(@Param("roleType") Integer roleType);
}
