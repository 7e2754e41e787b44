/*
 * Empty request type; @Data yields only equals, hashCode and toString.
 */
package com.syrizo.scrm.applet.dto.req.template;

import lombok.Data;

@Data
public class TemplateIdReq {
}
