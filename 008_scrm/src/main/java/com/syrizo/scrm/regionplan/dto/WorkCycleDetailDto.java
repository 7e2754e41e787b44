/*
 * One work cycle: the weekdays (Monday = 1), the daily online window, the assigned members and the
 * cycle's auto-accept settings.
 */
package com.syrizo.scrm.regionplan.dto;

import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 工作周期详情
 */
@Data
public class WorkCycleDetailDto {

    /**
     * 工作周期编号
     */
    private String id;

    /**
     * 星期几，周一为1
     */
    private Set<Integer> cycle;

    /**
     * 上线时段 HH:mm
     */
    private String startTime;
    private String endTime;

    private List<WeworkUserDto> weworkUserList;

    private AutoPassDto autoPass;
}
