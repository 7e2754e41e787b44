/*
 * Declares MyBatis statements for SOP reminders: bulk insert and soft deletion, plus a send cycle.
 * The cycle lists a merchant's due batches, loads their unsent reminders, then marks them sent or
 * failed by mainNum and userId. A per-staff page and count read one batch.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.dto.sop.SopRemindCustomerQuery;
import com.syrizo.scrm.dal.marketing.entity.SopRemind;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SopRemindMapper extends Mapper<SopRemind> {
    /**
     * Bulk insert of reminders; returns the affected-row count.
     */
    int batchInsert(@Param("list") List<SopRemind> list);

    /** 按 sopId + sopContentId + sopTemplateId 软删除 */
    int batchDelBySop(@Param("list") List<SopRemind> list);

    /**
     * Deletes the reminders of these staff within bizId; the int is the affected-row count.
     */
    int batchDelByUserIds(@Param("bizId") Long bizId, @Param("userIds") Collection<Long> userIds);

    /** 商户下到了提醒时间、未发送的提醒批次 */
    List<String> querySendMainNums(@Param("bizId") Long bizId);

    /** 这些批次下到了提醒时间、未发送的提醒 */
    List<SopRemind> queryNeedSendSopRemind(@Param("mainNums") Collection<String> mainNums);

    /** 按 mainNum + userId 把未发送的提醒标为已发送 */
    int updateSendSuccess(@Param("list") List<SopRemind> list);

    /** 按 mainNum + userId 把未发送的提醒标为失败, 记下 failReason */
    int updateSendFail(@Param("list") List<SopRemind> list);

    /** 一批提醒中某员工的提醒, 可分页 */
    List<SopRemind> queryByMainNumAndUserId(SopRemindCustomerQuery query);

    /**
     * Count for queryByMainNumAndUserId; it takes mainNum and userId directly instead of the query
     * object.
     */
    int countByMainNumAndUserId(@Param("mainNum") String mainNum, @Param("userId") Long userId);
}
