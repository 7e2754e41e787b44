/*
 * Declares no methods of its own, so VersionMenu access is only the inherited generic tk.mybatis
 * Mapper CRUD.
 */
package com.syrizo.scrm.dal.system.mapper;

import com.syrizo.scrm.dal.system.entity.VersionMenu;

import tk.mybatis.mapper.common.Mapper;

public interface VersionMenuMapper extends Mapper<VersionMenu> {
}
