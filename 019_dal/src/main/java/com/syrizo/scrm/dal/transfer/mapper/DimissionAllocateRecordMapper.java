/*
 * MyBatis mapper for departed-member allocation records. On top of generic tk.mybatis CRUD it adds
 * batch insert, paged listing with matching counts, status updates and lookups by customer. Each
 * list method has a count method taking the same params object, so one filled instance gives both
 * a page and its total. The @Param names are the names the mapped SQL refers to.
 */
package com.syrizo.scrm.dal.transfer.mapper;

import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.transfer.dto.RoomQueryParams;
import com.syrizo.scrm.dal.transfer.entity.DimissionAllocateRecord;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * The generic Mapper supplies insert, delete, select by key and example queries for
 * DimissionAllocateRecord.
 */
public interface DimissionAllocateRecordMapper extends Mapper<DimissionAllocateRecord> {
    /**
     * Rows are bound under the name list; the int is the affected-row count MyBatis reports.
     */
    int batchInsert(@Param("list") List<DimissionAllocateRecord> list);

    /** 分配记录（按类型、离职成员、接替成员、目标id、分配时间，分页） */
    List<DimissionAllocateRecord> selectByQueryParams(ContactQueryParams queryParams);

    /**
     * Total for the same ContactQueryParams given to selectByQueryParams; pass the same instance
     * so the total matches the page.
     */
    int getCountByParams(ContactQueryParams queryParams);

    /** 群的分配记录，带群名 */
    List<DimissionAllocateRecord> selectAllocatedRoomRecords(RoomQueryParams queryParams);

    /**
     * Total matching selectAllocatedRoomRecords for the same RoomQueryParams.
     */
    int getAllocatedRoomCount(RoomQueryParams queryParams);

    /** 更新接替中的客户分配记录的状态 */
    int updateStatus(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
            @Param("takeoverUserNum") String takeoverUserNum, @Param("contactId") String contactId,
            @Param("status") Integer status);

    /** 客户由离职成员分配给 takeoverUserNum 的最近一条记录 */
    DimissionAllocateRecord queryAllocateRecord(@Param("bizId") Long bizId, @Param("contactId") String contactId,
            @Param("takeoverUserNum") String takeoverUserNum);

    /** 客户已接替完毕的原离职成员唯一标识 */
    List<String> queryDimissionUserIds(@Param("bizId") Long bizId, @Param("contactId") String contactId);
}
