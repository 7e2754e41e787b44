/*
 * Queries the app table: generic CRUD comes from tk.mybatis Mapper, and the declared methods look
 * apps up by num, id, package, code, or name and mode.
 */
package com.syrizo.scrm.dal.app.mapper;

import com.syrizo.scrm.dal.app.entity.App;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppMapper extends Mapper<App> {
    /** 未删除的应用 */
    App queryAppByNum(@Param("num") String num);

    /**
     * This is a single-row result, so MyBatis fails if more than one row matches.
     */
    App queryAppById(@Param("id") Long id);

    /** 未删除的应用，名称模糊、模式可选，新的在前 */
    List<App> queryApp(@Param("name") String name, @Param("mode") Integer mode);

    /** 关联了该套餐的未删除应用 */
    App queryAppByPkgId(@Param("pkgId") Long pkgId);

    /** 已上架的未删除应用 */
    List<App> queryAllApp();

    List<App> queryAppByIds(@Param("ids") Collection<Long> ids);

    /** 未删除的应用 */
    App selectByCode(@Param("code") String code);
}
