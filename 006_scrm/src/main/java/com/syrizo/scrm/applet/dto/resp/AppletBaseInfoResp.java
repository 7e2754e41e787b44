/*
 * Basic applet info: app id, name, origin id, logo and integer type.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AppletBaseInfoResp {
    private String appId;
    private String name;
    private String originId;
    private String logo;
    private Integer type;
}
