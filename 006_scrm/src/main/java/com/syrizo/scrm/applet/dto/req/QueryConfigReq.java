/*
 * Config lookup by appId and integer type; neither field is validated.
 */
package com.syrizo.scrm.applet.dto.req;

import lombok.Data;

@Data
public class QueryConfigReq {
    private String appId;
    private Integer type;
}
