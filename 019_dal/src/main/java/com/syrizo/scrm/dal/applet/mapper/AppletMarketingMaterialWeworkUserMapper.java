/*
 * Data access for the backup WeCom members attached to a marketing material: generic CRUD, a batch
 * insert, a Set read of member nums, and removal of selected nums.
 */
package com.syrizo.scrm.dal.applet.mapper;

import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialWeworkUser;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AppletMarketingMaterialWeworkUserMapper extends Mapper<AppletMarketingMaterialWeworkUser> {
    int batchInsert(@Param("list") List<AppletMarketingMaterialWeworkUser> list);

    /** 资料未删除的备用成员（企微成员num） */
    Set<String> selectWeworkUserIdByBizIdAndMaterialId(@Param("bizId") Long bizId, @Param("materialId") Long materialId);

    /**
     * Takes a chosen collection of member nums rather than the whole material; the caller supplies
     * updateBy.
     */
    int logicDelByMaterialIdAndWeworkUser(@Param("bizId") Long bizId, @Param("materialId") Long materialId,
                                          @Param("weworkUserNums") Collection<String> weworkUserNums,
                                          @Param("updateBy") Long updateBy);
}
