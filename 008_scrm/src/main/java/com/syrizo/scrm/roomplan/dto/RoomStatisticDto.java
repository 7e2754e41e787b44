/*
 * Holds two integer room counts: a total count and a day count.
 */
package com.syrizo.scrm.roomplan.dto;

import lombok.Data;

@Data
public class RoomStatisticDto {

    private Integer totalCount;
    private Integer dayCount;
}
