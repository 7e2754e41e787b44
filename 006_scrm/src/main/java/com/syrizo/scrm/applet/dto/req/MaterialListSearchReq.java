/*
 * Search request with an appId and a free-text query, neither of them validated.
 */
package com.syrizo.scrm.applet.dto.req;

import lombok.Data;

@Data
public class MaterialListSearchReq {
    private String appId;
    private String query;
}
