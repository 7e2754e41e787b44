/*
 * MyBatis mapper for departed members' customers. It covers paged id and record listing with
 * counts, lookups by member and customer ids, and bulk and single updates that set the takeover
 * member and status. ContactQueryParams drives the three paged methods. The rest take explicit
 * @Param values, whose names the mapped SQL refers to.
 */
package com.syrizo.scrm.dal.transfer.mapper;

import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.transfer.entity.DimissionWeworkUserCustomer;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis CRUD for DimissionWeworkUserCustomer rows comes from this base.
 */
public interface DimissionWeworkUserCustomerMapper extends Mapper<DimissionWeworkUserCustomer> {
    /** 离职成员的客户id（按状态、客户id，分页） */
    Set<String> selectByQueryParams(ContactQueryParams queryParams);

    /** 条件同上，另按接替成员和分配时间 */
    int getCountByQueryParams(ContactQueryParams queryParams);

    /** 已分配客户（按接替成员、状态、客户id、分配时间，分页） */
    List<DimissionWeworkUserCustomer> selectCustomerByQueryParams(ContactQueryParams queryParams);

    /**
     * A Set, so each takeover member appears once however many customers match.
     */
    Set<String> getTakeoverUserNumsByCorpIdAndStatus(@Param("corpId") String corpId, @Param("status") Integer status);

    /**
     * contactIds is bound as a collection for matching; the Set result returns repeated ids once.
     */
    Set<String> selectContactIdsByCorpIdWeworkUserIdAndContactIds(@Param("corpId") String corpId,
            @Param("weworkUserNum") String weworkUserNum, @Param("contactIds") Collection<String> contactIds);

    /**
     * Covers many departed members in one call and returns full rows, not just ids.
     */
    List<DimissionWeworkUserCustomer> selectWaitAllocateContactByCorpIdAndWeworkUserNums(
            @Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * Applies one takeoverUserNum, status and operatorId across the listed customers of one
     * member; the int is the row count MyBatis reports as changed.
     */
    int updateByWeworkUserIdAndContactIds(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("takeoverUserNum") String takeoverUserNum, @Param("contactIds") Collection<String> contactIds,
            @Param("status") Integer status, @Param("operatorId") Long operatorId);

    /** 接替中的客户 */
    List<DimissionWeworkUserCustomer> selectWaitAllocateRecords();

    /**
     * Single-object return: no match gives null, and more than one match makes MyBatis throw.
     */
    DimissionWeworkUserCustomer selectByParams(@Param("corpId") String corpId,
            @Param("weworkUserNum") String weworkUserNum, @Param("takeoverUserNum") String takeoverUserNum,
            @Param("contactId") String contactId);

    /**
     * Same four keys as selectByParams plus the new status; returns the changed-row count.
     */
    int updateStatus(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("takeoverUserNum") String takeoverUserNum, @Param("contactId") String contactId,
            @Param("status") Integer status);

    /**
     * Rows are bound under the name list; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<DimissionWeworkUserCustomer> list);
}
