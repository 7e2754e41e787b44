package com.syrizo.scrm.roomplan.dto;

import com.syrizo.scrm.common.dto.BaseDto;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 进群成员查询：id 为群活动编号，name 按成员名过滤
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class QueryRoomMemReq extends BaseDto {

    /**
     * 群 id，为空时查活动的全部群
     */
    private String roomId;

    /**
     * 0 已退群 1 在群，为空时不限
     */
    private Integer type;
}
