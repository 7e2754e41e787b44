/*
 * Declares no fields, so Lombok's @Data adds no accessors here.
 */
package com.syrizo.scrm.meeting.dto.reponse;

import lombok.Data;

@Data
public class BaijiacloudCommonResp {
}
