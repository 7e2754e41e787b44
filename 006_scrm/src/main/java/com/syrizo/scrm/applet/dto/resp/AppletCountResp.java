/*
 * Overall applet counters with no per-channel or per-staff breakdown; unset Integer fields stay
 * null.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AppletCountResp {
    private Integer scanCount;
    private Integer browseCount;
    private Integer browsePeopleCount;
    private Integer addWeworkCount;
    private Integer intoGroupCount;
}
