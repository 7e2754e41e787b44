/*
 * Data access for the groups inside a marketing material, combining tk.mybatis generic CRUD with a
 * per-material listing and a per-material bulk removal.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialGroup;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingMaterialGroupMapper extends Mapper<AppletMarketingMaterialGroup> {
    /** 资料未删除的分组，按 sort */
    List<AppletMarketingMaterialGroup> selectByBizIdAndMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId);

    /**
     * The caller supplies updateBy and updateTime; the int is the affected row count.
     */
    int logicDelByMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId, @Param("updateBy") Long updateBy,
                             @Param("updateTime") Date updateTime);
}
