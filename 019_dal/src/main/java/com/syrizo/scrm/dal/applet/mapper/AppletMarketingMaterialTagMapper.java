/*
 * Data access for the tag links of a marketing material: generic CRUD plus a batch insert, a read
 * of the current tag ids as a Set, and removal of chosen tags.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialTag;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingMaterialTagMapper extends Mapper<AppletMarketingMaterialTag> {
    int batchInsert(@Param("list") List<AppletMarketingMaterialTag> list);

    /** 资料未删除的标签id */
    Set<String> selectTagIdsByBizIdAndMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId);

    /**
     * Takes a chosen collection of tag ids rather than clearing the whole material.
     */
    int logicDelByMaterialIdAndTags(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                    @Param("tagIds") Collection<String> tagIds, @Param("updateBy") Long updateBy);
}
