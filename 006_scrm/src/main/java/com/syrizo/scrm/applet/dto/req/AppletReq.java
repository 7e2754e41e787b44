/*
 * Request body holding only a biz id; @Data adds accessors, equals, hashCode and toString.
 */
package com.syrizo.scrm.applet.dto.req;

import lombok.Data;

@Data
public class AppletReq {
    private Long bizId;
}
