/*
 * Adds to the generic package CRUD a lookup of subsystem ids for several packages and a listing
 * with an optional name filter.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.Package;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PackageMapper extends Mapper<Package> {
    List<Long> querySystemIds(@Param("ids") Collection<Long> ids);

    /** 套餐列表，名称模糊可选 */
    List<Package> queryList(@Param("name") String name);
}
