/*
 * Holds a total count and a day count with Lombok-generated accessors.
 */
package com.syrizo.scrm.roomplan.dto;

import lombok.Data;

@Data
public class PlanStatisticDto {

    private Integer totalCount;

    private Integer dayCount;
}
