/*
 * Queries app_type, adding list, by-num and name-map lookups to the tk.mybatis generic CRUD.
 */
package com.syrizo.scrm.dal.app.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.app.entity.AppType;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppTypeMapper extends Mapper<AppType> {
    /** 未删除的分类，按创建顺序 */
    List<AppType> queryAllTypes();

    /**
     * num is the key that App.appTypeId refers to; this is a single-row result.
     */
    AppType queryTypeByNum(@Param("num") String num);

    /** 未删除分类的 num -> 名称 */
    @MapF2F
    Map<String, String> queryAllTypeName();
}
