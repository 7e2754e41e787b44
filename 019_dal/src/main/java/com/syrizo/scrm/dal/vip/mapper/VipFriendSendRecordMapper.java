/*
 * Adds one update to generic CRUD: it sets successTime and status for a bizId and requestId pair
 * and returns the changed-row count.
 */
package com.syrizo.scrm.dal.vip.mapper;

import com.syrizo.scrm.dal.vip.entity.VipFriendSendRecord;

import java.util.Date;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface VipFriendSendRecordMapper extends Mapper<VipFriendSendRecord> {
    /**
     * Matches by requestId within bizId, not by the numeric id.
     */
    int updateSuccessByRequestId(@Param("bizId") Long bizId, @Param("requestId") String requestId,
                                 @Param("successTime") Date successTime, @Param("status") String status);
}
