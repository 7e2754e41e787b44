/*
 * Query carrying only an appId; no validation is defined.
 */
package com.syrizo.scrm.applet.dto.req;

import lombok.Data;

@Data
public class QueryBaseReq {
    private String appId;
}
