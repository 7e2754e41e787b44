/*
 * Holds request filters for room plans (name, live code type, enabled flag) together with paging
 * settings.
 */
package com.syrizo.scrm.roomplan.dto.req;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import lombok.Data;

@Data
public class RoomPlanInfoReqDto {

    private String name;
    private Integer liveCodeType;
    private Integer isEnabled;

    private PageDto pageDto;
}
