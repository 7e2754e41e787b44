/*
 * Data access for call_account_seat: the generic tk.mybatis single-table operations plus
 * batchInsert for a list of seats.
 */
package com.syrizo.scrm.dal.call.mapper;

import com.syrizo.scrm.dal.call.entity.CallAccountSeat;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CallAccountSeatMapper extends Mapper<CallAccountSeat> {

    /** 批量新增坐席 */
    int batchInsert(@Param("list") List<CallAccountSeat> list);
}
