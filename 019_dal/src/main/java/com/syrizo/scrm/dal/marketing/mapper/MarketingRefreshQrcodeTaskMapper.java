/*
 * Queues live-code refresh tasks. Tasks are inserted in bulk, pending ones are read for one
 * merchant or across all merchants, and updateSyncByQrcodeIds closes them per code together with a
 * result message.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.entity.MarketingRefreshQrcodeTask;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * 活码刷新任务；is_sync = 0 的还没执行
 */
public interface MarketingRefreshQrcodeTaskMapper extends Mapper<MarketingRefreshQrcodeTask> {

    /** 商户下还没执行的任务的活码 id */
    Set<Long> queryQrcodeIdsByBizId(@Param("bizId") Long bizId);

    /**
     * Bulk insert of refresh tasks; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<MarketingRefreshQrcodeTask> list);

    /** 还没执行的任务的活码 id */
    List<Long> queryNeedExecuteQrcodeIds();

    /** 这些活码还没执行的任务标为已执行，记下结果 */
    int updateSyncByQrcodeIds(@Param("qrcodeIds") Collection<Long> qrcodeIds, @Param("syncErrorMsg") String syncErrorMsg);
}
