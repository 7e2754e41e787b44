/*
 * Stores the weekdays of a notification setting as WeworkNotifyWeekDetail rows, written in one
 * batch through insertBatch and read back per bizId and notifyId.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkNotifyWeekDetail;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkNotifyWeekDetailMapper extends Mapper<WeworkNotifyWeekDetail> {
    int insertBatch(@Param("list") List<WeworkNotifyWeekDetail> list);

    /** 通知配置启用的星期，按星期排序 */
    List<WeworkNotifyWeekDetail> queryByNotifyId(@Param("bizId") Long bizId, @Param("notifyId") Long notifyId);
}
