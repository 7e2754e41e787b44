/*
 * MyBatis mapper for in-job transfer records: batch insert, paged listing with counts, lookups by
 * member and customer, and status updates. selectWaitAllocateRecords takes no corp argument.
 * updateStatus puts status before contactId, unlike the departed-member mappers, so callers must
 * follow each signature.
 */
package com.syrizo.scrm.dal.transfer.mapper;

import com.syrizo.scrm.dal.transfer.dto.InJobAllocateQueryParams;
import com.syrizo.scrm.dal.transfer.entity.InJobAllocateRecord;

import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Generic tk.mybatis CRUD for InJobAllocateRecord comes from this base.
 */
public interface InJobAllocateRecordMapper extends Mapper<InJobAllocateRecord> {
    /**
     * Rows are bound under the name list; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<InJobAllocateRecord> list);

    /**
     * Paged list; getCountByQueryParams with the same params gives its total.
     */
    List<InJobAllocateRecord> selectByQueryParams(InJobAllocateQueryParams queryParams);

    int getCountByQueryParams(InJobAllocateQueryParams queryParams);

    /**
     * A Set, so each member number appears once.
     */
    Set<String> selectWeworkUserNumsByCorpId(@Param("corpId") String corpId);

    /**
     * Returns a List, so one member-customer pair can have several records.
     */
    List<InJobAllocateRecord> selectByCorpIdWeworkUserNumAndContactId(@Param("corpId") String corpId,
            @Param("weworkUserNum") String weworkUserNum, @Param("contactId") String contactId);

    /** 接替中的记录 */
    List<InJobAllocateRecord> selectWaitAllocateRecords();

    /** 原跟进成员、接替成员、客户的最近一条记录 */
    InJobAllocateRecord selectByParams(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("takeoverUserNum") String takeoverUserNum, @Param("contactId") String contactId);

    /** 更新接替中的记录的状态 */
    int updateStatus(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("takeoverUserNum") String takeoverUserNum, @Param("status") Integer status,
            @Param("contactId") String contactId);

    /** 原跟进成员交给接替成员的接替中记录全部置为 status，记下错误码和错误信息 */
    int batchUpdateStatus(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("takeoverUserNum") String takeoverUserNum, @Param("status") Integer status,
            @Param("errorCode") int errorCode, @Param("errorMsg") String errorMsg);
}
