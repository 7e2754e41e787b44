/*
 * Plain Lombok holder with no @JsonProperty, so JSON keys match the field names as written.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

@Data
public class GoodsDetailGetOfficialAuthUrlResp {
    private String authUrl;
    private Integer authorized;
    private String customerStr;
}
