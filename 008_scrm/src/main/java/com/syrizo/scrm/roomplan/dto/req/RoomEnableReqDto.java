/*
 * Request that names a room plan by id and carries the enable flag to set.
 */
package com.syrizo.scrm.roomplan.dto.req;

import lombok.Data;

/**
 * 启用（1）或停用（0）群活动
 */
@Data
public class RoomEnableReqDto {

    private String id;

    private Integer enable;
}
