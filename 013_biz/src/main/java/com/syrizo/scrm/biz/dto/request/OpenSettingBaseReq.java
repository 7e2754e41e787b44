/*
 * Carries only a corporation id; OpenSettingReqDto extends it to inherit corpId and its @Data
 * accessors.
 */
package com.syrizo.scrm.biz.dto.request;

import lombok.Data;

@Data
public class OpenSettingBaseReq {
    private String corpId;
}
