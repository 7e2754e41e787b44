/*
 * Counts and fetches payment records by order number, for one order or for many at once.
 */
package com.syrizo.scrm.dal.payorder.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.payorder.entity.PayRecord;

import java.util.Collection;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface PayRecordMapper extends Mapper<PayRecord> {
    /**
     * Returns an int for one order number.
     */
    int queryPayRecordCountByOrderNo(@Param("orderNo") String orderNo);

    /**
     * Single-object return, so the statement has to narrow the rows to one; it gives null when the
     * order has no records.
     */
    PayRecord queryLatestPayRecordByOrderNo(@Param("orderNo") String orderNo);

    /** orderNo -> 支付记录数 */
    @MapF2F
    Map<String, Integer> queryPayRecordCountMap(@Param("orderNos") Collection<String> orderNos);
}
