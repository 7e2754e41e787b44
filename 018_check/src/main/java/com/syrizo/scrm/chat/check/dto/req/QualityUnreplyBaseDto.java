/*
 * Holds the unreplied-message settings and checks them: validate sets a default timeout of 30 when
 * none is given, and rejects cycle lists that repeat a weekday.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 未回复基础信息
 */
@Data
public class QualityUnreplyBaseDto {

    /**
     * 会话类型
     */
    private Integer senderType;
    /**
     * 时间间隔
     */
    private Integer timeout;
    /**
     * 适用周期
     */
    private List<MonitorCycle> cycles;

    public void validate() {
        if (timeout == null) {
            this.timeout = 30;
        }

        if (CollectionUtils.isNotEmpty(cycles)) {
            Set<Integer> weekdays = Sets.newHashSet();
            int weekCount = 0;
            for (MonitorCycle monitorCycle : cycles) {
                monitorCycle.validate();
                weekdays.addAll(monitorCycle.getWeekday());
                // A weekday counted more often than the set holds it reveals a repeat, e.g. cycles
                // [1,2] and [2,3] give 4 against 3.
                weekCount += monitorCycle.getWeekday().size();
            }

            // 同一个星期几出现在多个周期中
            if (weekCount > weekdays.size()) {
                // checkArgument(false, ...) always throws IllegalArgumentException with this
                // message.
                Preconditions.checkArgument(false, "工作周期不能重复");
            }

        }

    }

}
