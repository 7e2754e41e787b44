/*
 * Data access for call_statistic: the generic single-table operations plus the statistic summary
 * query over a CallStatisticQueryParams filter.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.dto.CallStatisticQueryParams;
import com.syrizo.scrm.dal.call.entity.CallStatistic;

import java.util.List;

import tk.mybatis.mapper.common.Mapper;

public interface CallStatisticMapper extends Mapper<CallStatistic> {

    /** 汇总统计：mode 为 1 时按日期汇总（date），否则按员工汇总（userId、userName） */
    List<CallStatistic> statistic(CallStatisticQueryParams params);
}
