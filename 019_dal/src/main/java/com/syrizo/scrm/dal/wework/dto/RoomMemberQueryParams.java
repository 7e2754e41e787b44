/*
 * Holds one paged request for the members of a single customer group, scoped by merchant, corp and
 * group id, with offset and limit.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 群成员分页查询条件
 */
@Data
public class RoomMemberQueryParams {
    private Long bizId;
    private String corpId;
    private String weworkRoomId;
    private Integer offset;
    private Integer limit;
}
