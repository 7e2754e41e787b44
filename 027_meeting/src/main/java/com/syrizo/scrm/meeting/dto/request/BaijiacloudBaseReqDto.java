/*
 * Holds the partner id, key and private domain that every relay request below inherits.
 */
package com.syrizo.scrm.meeting.dto.request;

import lombok.Data;

@Data // NOSONAR
public class BaijiacloudBaseReqDto {
    private String partnerId;
    private String partnerKey;
    private String privateDomain;
}
