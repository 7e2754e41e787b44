/*
 * Single-field reply holding the URL for a GetAppletUrlReq.
 */
package com.syrizo.scrm.applet.dto.resp.meeting;

import lombok.Data;

@Data
public class GetAppletUrlResp {
    private String url;
}
