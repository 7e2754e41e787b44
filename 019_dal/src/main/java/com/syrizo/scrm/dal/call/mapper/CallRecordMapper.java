/*
 * Data access for call_record. Besides the generic operations, it serves the record list and its
 * count, lookup by record num, and an employee's latest call. It also serves aggregations over a
 * time range: which employees and merchants had calls, and the summed talk and billed duration.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.dto.CallRecordQueryParams;
import com.syrizo.scrm.dal.call.entity.CallRecord;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CallRecordMapper extends Mapper<CallRecord> {
    /** 按客户手机号查通话记录，新的在前 */
    List<CallRecord> queryList(CallRecordQueryParams params);

    /**
     * Total for the same filter as queryList, used for paging.
     */
    int queryCount(CallRecordQueryParams params);

    /** 按通话记录编号查 */
    List<CallRecord> queryByNums(@Param("nums") Collection<String> nums);

    /** 员工在商户下最近的一次外呼 */
    CallRecord lastCall(CallRecordQueryParams params);

    /** 时间范围内有通话的员工（每人一行：userId、nodeId） */
    List<CallRecord> userList(CallRecordQueryParams params);

    /** 时间范围内有通话的商户（每个一行：bizId、corpId） */
    List<CallRecord> bizList(CallRecordQueryParams params);

    /** 员工在时间范围内按呼叫类型、外呼方式的通话时长合计（秒） */
    int callDuration(CallRecordQueryParams params);

    /** 同上的计费时长合计 */
    int billCallDuration(CallRecordQueryParams params);

    /** 外呼明细最近一次呼叫(手机号不为空时为打这个号的)的状态 */
    Integer getStatusByCallDetailId(@Param("bizId") Long bizId, @Param("callTaskDetailId") Long callTaskDetailId, @Param("phone") String phone);
}
