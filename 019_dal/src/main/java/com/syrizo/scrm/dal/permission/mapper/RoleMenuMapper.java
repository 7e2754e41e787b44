/*
 * A MyBatis mapper for RoleMenu rows. It returns a role's menu codes within a merchant as a Set,
 * so duplicate codes collapse into one entry.
 */
package com.syrizo.scrm.dal.permission.mapper;

import java.util.List;
import com.syrizo.scrm.dal.permission.entity.RoleMenu;

import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface RoleMenuMapper extends Mapper<RoleMenu> {
    /** 商户下该角色的菜单编码 */
    Set<String> queryMenuCodesByRoleIdAndBizId(@Param("roleId") Long roleId, @Param("bizId") Long bizId);

    /** 商户下该角色的菜单编码 */
    Set<String> getMenuCodesByRoleId(@Param("roleId") Long roleId, @Param("bizId") Long bizId);

    /**
     * The method inserts the whole list in one statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<RoleMenu> list);
}
