/*
 * Adds to the generic tk.mybatis calls on WeworkNotify one read that takes a collection of weekday
 * numbers, so a caller checking a single day passes a one-element collection.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkNotify;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkNotifyMapper extends Mapper<WeworkNotify> {
    /** 启用且打开开关、在给定星期之一生效的通知配置；bizId、notifyType 为空时不限 */
    List<WeworkNotify> getByWhichWeekday(@Param("bizId") Long bizId, @Param("notifyType") Integer notifyType,
                                         @Param("weekdays") Collection<Integer> weekdays);
}
