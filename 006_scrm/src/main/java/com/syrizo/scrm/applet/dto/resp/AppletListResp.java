/*
 * One applet row in a list, with auth and audit status codes and a version.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AppletListResp {
    private String appId;
    private Integer authStatus;
    private String id;
    private String name;
    private Integer auditStatus;
    private String version;
}
