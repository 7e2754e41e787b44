/*
 * Reads creations for lists and by id; all writes go through the tk.mybatis generic methods.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisition;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * queryIds is the only method here that also returns deleted rows, so lookups by id still resolve
 * after a soft delete.
 */
public interface WeworkCustomerAcquisitionMapper extends Mapper<WeworkCustomerAcquisition> {

    /** 这些 id 的获客链接（含已删除的） */
    List<WeworkCustomerAcquisition> queryIds(@Param("ids") Collection<Long> ids);

    /**
     * 商户未删除的获客链接，新的在前；linkType 为空不限；query 非空时取自身名称或其下某条未删除链接名称含 query 的
     */
    List<WeworkCustomerAcquisition> queryList(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                              @Param("linkType") Integer linkType, @Param("query") String query);
}
