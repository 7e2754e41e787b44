/*
 * Lombok @Data response pairing a nullable Integer org type with a String code.
 */
package com.syrizo.scrm.system.dto.response;

import lombok.Data;

@Data
public class OrgTypeCodeRespDto {
    private Integer orgType;
    private String orgCode;
}
