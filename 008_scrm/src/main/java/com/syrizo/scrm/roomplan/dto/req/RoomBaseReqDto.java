/*
 * Request body that carries only an id; Lombok generates the accessors.
 */
package com.syrizo.scrm.roomplan.dto.req;

import lombok.Data;

/**
 * 只带群活动编号的请求
 */
@Data
public class RoomBaseReqDto {

    private String id;
}
