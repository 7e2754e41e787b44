/*
 * Base query pairing an appId with a materialId, with no validation.
 */
package com.syrizo.scrm.applet.dto.req;

import lombok.Data;

@Data
public class MaterialQueryBaseReq {
    private String appId;
    private String materialId;
}
