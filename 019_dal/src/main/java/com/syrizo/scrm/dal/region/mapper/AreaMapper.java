/*
 * Area access relies only on the generic CRUD methods inherited from the tk.mybatis Mapper.
 */
package com.syrizo.scrm.dal.region.mapper;

import com.syrizo.scrm.dal.region.entity.Area;

import tk.mybatis.mapper.common.Mapper;

public interface AreaMapper extends Mapper<Area> {
}
