package com.syrizo.scrm.common.service.dto.oa;

import java.io.Serializable;

import lombok.Data;

/**
 * 起止时间
 */
@Data
public class DateRange implements Serializable {
    /**
     * 开始时间，UNIX时间戳（秒）
     */
    private Long newBegin;

    /**
     * 结束时间，UNIX时间戳（秒）
     * new_begin和new_end应该小于当前时间，new_begin应该小于new_end。否则会出现未定义情况
     */
    private Long newEnd;

    /**
     * 持续天数，当new_begin和new_end都为0时会出现此字段
     */
    private Long newDuration;

}
