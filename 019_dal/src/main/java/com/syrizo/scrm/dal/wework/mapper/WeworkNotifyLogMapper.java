/*
 * Adds one filtered read of WeworkNotifyLog rows to the generic tk.mybatis single-table calls. Its
 * Date bounds and its boxed bizId and notifyType reach the statement under the names given in
 * @Param.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkNotifyLog;

import java.util.Date;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkNotifyLogMapper extends Mapper<WeworkNotifyLog> {
    /** 商户在时间段内发出的某类通知 */
    List<WeworkNotifyLog> queryCurrentDateLogList(@Param("bizId") Long bizId, @Param("startTime") Date startTime,
                                                  @Param("endTime") Date endTime, @Param("notifyType") Integer notifyType);
}
