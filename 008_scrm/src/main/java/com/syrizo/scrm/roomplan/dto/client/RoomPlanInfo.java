/*
 * Carries one room plan's identifiers, name, type codes, room group list, background image,
 * customer service code and code details as a plain data object with Lombok-generated accessors.
 */
package com.syrizo.scrm.roomplan.dto.client;

import java.util.List;

import lombok.Data;

@Data
public class RoomPlanInfo {

    private String id;
    private Long bizId;
    private String name;
    private Integer liveCodeType;
    private Integer groupType;
    private List<RoomGroupInfo> groupList;
    private String bgImg;
    private String customerServiceCode;
    private RoomCodeInfo codeInfo;
}
