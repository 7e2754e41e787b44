/*
 * Plain holder of one group's id and name; Lombok @Data generates its accessors.
 */
package com.syrizo.scrm.roomplan.dto.client;

import lombok.Data;

/**
 * 拉群活动的分组
 */
@Data
public class RoomGroupInfo {

    private String groupId;

    private String groupName;
}
