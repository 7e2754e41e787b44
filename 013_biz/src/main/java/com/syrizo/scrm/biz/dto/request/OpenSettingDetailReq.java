/*
 * Carries only a corporation id, declared here directly rather than inherited from
 * OpenSettingBaseReq.
 */
package com.syrizo.scrm.biz.dto.request;

import lombok.Data;

@Data
public class OpenSettingDetailReq {
    private String corpId;
}
