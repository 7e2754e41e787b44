/*
 * Looks up links by num, by creation, or by name. updateCount increments the click total in place
 * rather than through the generic update.
 */
package com.syrizo.scrm.dal.customeracquisition.mapper;

import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * queryByAcquisitionLinks pairs with the creation mapper's queryList. With the same query, a
 * creation listed there because of its own name gets all its links here. A creation listed because
 * one of its links matched gets only the matching links.
 */
public interface WeworkCustomerAcquisitionLinkMapper extends Mapper<WeworkCustomerAcquisitionLink> {

    /** 未删除的链接 */
    List<WeworkCustomerAcquisitionLink> selectByNums(@Param("nums") Collection<String> nums);

    /** 商户下这些获客链接（一次创建）的未删除链接 */
    List<WeworkCustomerAcquisitionLink> queryByAcquisitionIds(@Param("bizId") Long bizId,
                                                              @Param("acquisitionIds") Collection<Long> acquisitionIds);

    /** 商户未删除的链接，名称含 name（为空不限），最近修改的在前 */
    List<WeworkCustomerAcquisitionLink> queryLinkList(@Param("bizId") Long bizId, @Param("name") String name);

    /** 这些获客链接下未删除的链接；query 非空时只取名称含 query 的，但获客链接自身名称含 query 时取其全部链接 */
    List<WeworkCustomerAcquisitionLink> queryByAcquisitionLinks(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                                                @Param("acquisitionIds") Collection<Long> acquisitionIds,
                                                                @Param("query") String query);

    /** 点击量加一 */
    int updateCount(@Param("id") Long id);
}
