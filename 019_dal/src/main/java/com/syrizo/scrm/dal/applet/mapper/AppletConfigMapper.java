/*
 * Reads and updates applet_config rows keyed by bizId and type, on top of the tk.mybatis generic
 * CRUD.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletConfig;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletConfigMapper extends Mapper<AppletConfig> {

    /** 商户某类型的小程序配置 */
    AppletConfig selectByBizIdAndType(@Param("bizId") Long bizId, @Param("type") Integer type);

    AppletConfig queryConfig(@Param("bizId") Long bizId, @Param("type") Integer type);

    /**
     * Returns the affected row count; 0 means no row matched.
     */
    int updateConfigContent(@Param("bizId") Long bizId, @Param("type") Integer type, @Param("content") String content);
}
