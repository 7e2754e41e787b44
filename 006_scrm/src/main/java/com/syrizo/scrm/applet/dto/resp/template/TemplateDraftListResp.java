/*
 * Response type with no fields; @Data adds only equals, hashCode and toString.
 */
package com.syrizo.scrm.applet.dto.resp.template;

import lombok.Data;

@Data
public class TemplateDraftListResp {
}
