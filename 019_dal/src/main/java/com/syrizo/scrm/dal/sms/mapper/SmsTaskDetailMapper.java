/*
 * Reads and writes sms_task_detail rows beyond the generic tk.mybatis CRUD. It covers paged
 * listings with matching counts, per-phone aggregates, batch inserts and updates, lookups of sends
 * awaiting callback, and tracking of customer-acquisition share records and add-WeWork progress.
 * The paged and aggregate queries take SmsTaskQueryParams, whose fields decide the filter and the
 * page.
 */
package com.syrizo.scrm.dal.sms.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.sms.dto.SmsTaskQueryParams;
import com.syrizo.scrm.dal.sms.entity.SmsTaskDetail;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface SmsTaskDetailMapper extends Mapper<SmsTaskDetail> {

    /** 短信明细，新的在前，按 pageDto 分页 */
    List<SmsTaskDetail> queryTaskDetailList(SmsTaskQueryParams params);

    /**
     * Count paired with queryTaskDetailList; pass the same params so the total matches the listed
     * page.
     */
    int queryCount(SmsTaskQueryParams params);

    /** 每个手机号一行：phone、smsCount、smsSuccessCount、smsFailCount */
    List<SmsTaskDetail> querySmsCountDetail(SmsTaskQueryParams params);

    /** 每个手机号最近一条明细的 id */
    List<Long> queryLatestSmsRecordIds(SmsTaskQueryParams params);

    List<SmsTaskDetail> selectByIds(@Param("ids") Collection<Long> ids);

    /** 时间段内发给这些手机号的明细 */
    List<SmsTaskDetail> selectByTime(SmsTaskQueryParams params);

    /**
     * Writes the whole list in one statement bound as "list"; the int is the affected row count
     * the driver reports.
     */
    int batchInsert(@Param("list") List<SmsTaskDetail> list);

    /** 按 id 更新状态、平台任务id、获客分享记录 */
    int batchUpdate(@Param("list") List<SmsTaskDetail> list);

    /**
     * 某渠道待回调的发送：每个平台任务id一行，带 smsTaskId、phone、商户的 partnerId 与该次发送的条数 total
     */
    List<SmsTaskDetail> unProcessedList(@Param("channel") int channel);

    /** 任务下 手机号 -> 明细id */
    @MapF2F
    Map<String, Long> queryTaskDetailIdMap(@Param("smsTaskId") Long smsTaskId);

    /** 明细id -> 发送状态 */
    @MapF2F
    Map<Long, Integer> selectStatusByIds(@Param("ids") Collection<Long> ids);
    /** 有明细带这条获客分享记录时为 true */
    Boolean existByCustomerAcquisitionShareRecordId(@Param("shareRecordId") Long shareRecordId);

    /** 带这条获客分享记录的明细记为已打开获客链接 */
    int updateOpenWeworkAcquisitionLink(@Param("shareRecordId") Long shareRecordId);

    /** 带这条获客分享记录的最新一条明细 */
    SmsTaskDetail selectByCustomerAcquisitionShareRecordIdLimitOne(@Param("shareRecordId") Long shareRecordId);

    /** 按获客分享记录更新加企微状态与加到的成员（",userid" 拼接） */
    int batchUpdateAddWeworkStatusAndUserIds(@Param("list") List<SmsTaskDetail> list);

    /** 每条获客分享记录的最新一条明细 */
    List<SmsTaskDetail> selectRecentByCustomerAcquisitionShareRecordIds(@Param("shareRecordIds") Set<Long> shareRecordIds);
}
