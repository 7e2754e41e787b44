/*
 * Groups the plan, room and lost statistics into one analysis result object.
 */
package com.syrizo.scrm.roomplan.dto;

import lombok.Data;

@Data
public class RoomPlanAnalyzeDto {

    private PlanStatisticDto planStatistic;
    private RoomStatisticDto roomStatistic;
    private LostStatisticDto lostStatistic;
}
