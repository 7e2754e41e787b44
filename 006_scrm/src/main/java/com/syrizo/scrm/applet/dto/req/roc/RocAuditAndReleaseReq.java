/*
 * Request type with no fields; @Data adds only equals, hashCode and toString.
 */
package com.syrizo.scrm.applet.dto.req.roc;

import lombok.Data;

@Data
public class RocAuditAndReleaseReq {
}
