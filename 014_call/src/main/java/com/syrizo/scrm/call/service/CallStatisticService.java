/*
 * Declares call statistics operations: querying aggregated results, running analysis on demand or
 * over a date range, exporting to an Excel response and backfilling bill call durations.
 */
package com.syrizo.scrm.call.service;

import com.syrizo.scrm.call.dto.req.CallRecordReqDto;
import com.syrizo.scrm.call.dto.req.CallStatisticReqDto;

import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface CallStatisticService {
    List<CallRecordReqDto.CallStatisticRespDto> statistic(CallStatisticReqDto reqDto);

    void analyse(CallStatisticReqDto reqDto);

    /**
     * Runs analysis over the period bounded by the two dates.
     */
    void autoAnalyse(Date lastMonth, Date endTime);

    void exportExcel(CallStatisticReqDto reqDto, HttpServletResponse response);

    /**
     * Backfill for one business, with the caller choosing the number of threads.
     */
    void billCallDurationBackfill(Long bizId, int threadCount);
}
