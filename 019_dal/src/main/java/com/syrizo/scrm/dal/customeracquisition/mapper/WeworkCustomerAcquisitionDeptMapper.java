/*
 * Reads and writes department scope rows for links. A caller that edits scope can load the current
 * rows with queryLinkRelDeptList, soft-delete removed ones with batchDel and add new ones with
 * batchInsert; queryLinkRelDeptByAcquisitionIds groups department ids by link id for lists.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionDept;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Links are always passed as this table's Long ids, never the platform linkId string.
 */
public interface WeworkCustomerAcquisitionDeptMapper extends Mapper<WeworkCustomerAcquisitionDept> {

    /** 一条链接范围内未删除的行 */
    List<WeworkCustomerAcquisitionDept> queryLinkRelDeptList(@Param("bizId") Long bizId,
                                                          @Param("acquisitionId") Long acquisitionId,
                                                          @Param("linkId") Long linkId);

    /**
     * Inserts all the given rows in one statement and returns the number of rows affected.
     */
    int batchInsert(@Param("list") List<WeworkCustomerAcquisitionDept> list);

    /** 逻辑删除 */
    int batchDel(@Param("ids") Collection<Long> ids);

    /** 链接 id -> 其范围内的部门 id（未删除） */
    @MapF2L
    Map<Long, List<Integer>> queryLinkRelDeptByAcquisitionIds(@Param("bizId") Long bizId,
                                                         @Param("linkIds") Collection<Long> linkIds);
}
