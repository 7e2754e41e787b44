/*
 * Scheme-generation result: an error code, an error message and the open link.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AppletSchemeRespDto {
    private Integer errcode;
    private String errmsg;
    private String openlink;
}
