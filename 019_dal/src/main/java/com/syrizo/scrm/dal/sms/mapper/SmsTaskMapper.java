/*
 * Adds to the generic sms_task CRUD a paged task list, its row count and a per-day success and
 * failure tally, all driven by SmsTaskQueryParams.
 */
package com.syrizo.scrm.dal.sms.mapper;

import com.syrizo.scrm.dal.sms.dto.SmsTaskQueryParams;
import com.syrizo.scrm.dal.sms.entity.SmsTask;

import java.util.List;

import tk.mybatis.mapper.common.Mapper;

public interface SmsTaskMapper extends Mapper<SmsTask> {

    /** 商户的短信任务，新的在前，按 pageDto 分页 */
    List<SmsTask> queryTaskList(SmsTaskQueryParams params);

    int queryCount(SmsTaskQueryParams params);

    /** 按创建日期汇总成功、失败条数：每天一行，date 为当天零点 */
    List<SmsTask> statistic(SmsTaskQueryParams params);
}
