/*
 * Queries app_bindings: tk.mybatis Mapper supplies generic CRUD for AppBindings, and each declared
 * method binds its arguments to statement placeholders under the @Param names.
 */
package com.syrizo.scrm.dal.app.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.app.entity.AppBindings;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppBindingsMapper extends Mapper<AppBindings> {

    /**
     * Returns one entity, so at most one row may match the pair; if more rows match, MyBatis
     * throws TooManyResultsException.
     */
    AppBindings selectByBizIdAndAppCode(@Param("bizId") Long bizId, @Param("appCode") String appCode);

    /** 商户对该应用的绑定（含已删除的），新的在前 */
    AppBindings getExistsBinding(@Param("appId") Long appId, @Param("bizId") Long bizId);

    /** 应用 id -> 开通了它的商户数 */
    @MapF2F
    Map<Long, Integer> queryAppUseCount(@Param("appIds") Collection<Long> appIds);

    /** 企业未删除的绑定 */
    List<AppBindings> queryAppList(@Param("corpId") String corpId);

    /** 这些企业已开通的绑定 */
    List<AppBindings> queryAppListByCorps(@Param("corpIds") Collection<String> corpIds);
}
