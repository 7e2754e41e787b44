/*
 * Declares MyBatis statements for daily distinct-contact statistic rows, on top of the generic
 * CRUD inherited from tk.mybatis Mapper. Each @Param name is the placeholder that the mapped SQL
 * binds.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.ContactDistinctStatisticRecord;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface ContactDistinctStatisticRecordMapper extends Mapper<ContactDistinctStatisticRecord> {
    /** 商户在时间段内每天的记录 */
    List<ContactDistinctStatisticRecord> queryByTime(@Param("bizId") Long bizId, @Param("startTime") Date startTime,
                                                     @Param("endTime") Date endTime);

    /** 每天的去重总数，已有时覆盖 */
    int insertOrUpdateTotal(@Param("list") List<ContactDistinctStatisticRecord> list);
    /** 当天的记录，已有时加上新增与减少数 */
    int insertOrUpdate(com.syrizo.scrm.dal.wework.entity.ContactDistinctStatisticRecord record);
}
