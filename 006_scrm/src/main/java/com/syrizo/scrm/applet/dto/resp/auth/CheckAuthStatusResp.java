/*
 * Carries the result of an authorization check, an integer status plus the applet id, with
 * Lombok-generated accessors.
 */
package com.syrizo.scrm.applet.dto.resp.auth;

import lombok.Data;

/**
 * @description 检查授权结果
 */
@Data
public class CheckAuthStatusResp {

    private Integer authStatus;

    private String appletId;
}
