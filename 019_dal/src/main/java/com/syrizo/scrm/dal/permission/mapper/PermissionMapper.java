/*
 * A MyBatis mapper for Permission rows. It adds batch insert, batch update, lookup by a collection
 * of codes and a full listing to the generic CRUD from tk.mybatis Mapper.
 */
package com.syrizo.scrm.dal.permission.mapper;

import com.syrizo.scrm.dal.permission.entity.Permission;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PermissionMapper extends Mapper<Permission> {
    List<Permission> selectByCodes(@Param("codes") Collection<String> codes);

    /**
     * The method returns the affected row count reported for the whole list in a single call.
     */
    int batchUpdate(@Param("list") List<Permission> list);

    int batchInsert(@Param("list") List<Permission> list);

    List<Permission> getAllPermissions();
}
