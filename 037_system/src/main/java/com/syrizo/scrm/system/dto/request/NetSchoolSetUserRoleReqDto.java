/*
 * Lombok holder pairing a bizId with a roles string.
 */
package com.syrizo.scrm.system.dto.request;

import lombok.Data;

@Data
public class NetSchoolSetUserRoleReqDto {

    private Long bizId;

    /**
     * 逗号分隔的网校角色id
     */
    private String roles;
}
