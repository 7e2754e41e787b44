/*
 * Reads and writes member scope rows for links. This is the member-side twin of the dept mapper,
 * with the same load, batchDel and batchInsert calls. queryLinkRelMemByAcquisitionIds groups
 * member userids by link id.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.annotations.MapF2L;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionMember;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Links are passed as this table's Long ids; acquisitionId and linkId together choose one link's
 * rows.
 */
public interface WeworkCustomerAcquisitionMemberMapper extends Mapper<WeworkCustomerAcquisitionMember> {

    /** 一条链接范围内未删除的行 */
    List<WeworkCustomerAcquisitionMember> queryLinkRelMemList(@Param("bizId") Long bizId,
                                                          @Param("acquisitionId") Long acquisitionId,
                                                          @Param("linkId") Long linkId);

    /**
     * Inserts all the given rows in one statement and returns the number of rows affected.
     */
    int batchInsert(@Param("list") List<WeworkCustomerAcquisitionMember> list);

    /** 逻辑删除 */
    int batchDel(@Param("ids") Collection<Long> ids);

    /** 链接 id -> 其范围内的成员 userid（未删除） */
    @MapF2L
    Map<Long, List<String>> queryLinkRelMemByAcquisitionIds(@Param("bizId") Long bizId,
                                                         @Param("linkIds") Collection<Long> linkIds);
}
