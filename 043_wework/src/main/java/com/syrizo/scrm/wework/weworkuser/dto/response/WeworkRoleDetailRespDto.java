/*
 * Groups a role type with the list of users recorded under it.
 */
package com.syrizo.scrm.wework.weworkuser.dto.response;

import lombok.Data;

import java.util.List;

@Data
public class WeworkRoleDetailRespDto {
    private Integer weworkRoleType;
    private List<WeworkUserNumAndNameDto> weworkUsers;
}
