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

    int queryCount(CallRecordQueryParams params);

    /** 按通话记录编号查 */
    List<CallRecord> queryByNums(@Param("nums") Collection<String> nums);
}
