/*
 * A data holder for one cycle's weekday list, with a validate method that rejects bad input by
 * throwing IllegalArgumentException.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.google.common.base.Preconditions;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 未回复监控的一个适用周期：星期几（1-7）
 */
@Data
public class MonitorCycle {

    private List<Integer> weekday;

    public void validate() {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weekday), "工作周期不能为空");
        for (Integer day : weekday) {
            // Null entries fail here too. Duplicates such as [1, 1] pass, because only the range
            // is checked.
            Preconditions.checkArgument(day != null && day >= 1 && day <= 7, "工作周期错误");
        }
    }
}
