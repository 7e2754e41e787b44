/*
 * Collects the menu codes granted by a batch of packages; because the return is a Set, a code
 * shared by two packages appears once.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.PackageMenu;

import java.util.Collection;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PackageMenuMapper extends Mapper<PackageMenu> {
    /** 一批套餐的菜单编码(去重) */
    Set<String> queryMenuCodesByPackageIds(@Param("packageIds") Collection<Long> packageIds);
}
