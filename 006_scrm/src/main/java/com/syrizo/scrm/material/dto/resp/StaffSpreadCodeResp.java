/*
 * Response bean of string and integer fields; Lombok @Data generates its accessors, equals,
 * hashCode and toString.
 */
package com.syrizo.scrm.material.dto.resp;

import lombok.Data;

@Data
public class StaffSpreadCodeResp {
    private String id;
    private String materialId;
    private String staffName;
    private String qrcodeUrl;
    private String channelName;
    private Integer staffType;
    private String staffTypeDesc;
}
