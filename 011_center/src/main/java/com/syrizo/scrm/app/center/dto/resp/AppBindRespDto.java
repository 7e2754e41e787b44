/*
 * Per-app row for a merchant: the app's identifiers and name, an open flag and the raw
 * configuration as a JSON string.
 */
package com.syrizo.scrm.app.center.dto.resp;

import lombok.Data;

/**
 * 商户可绑定的应用及其开通状态
 */
@Data
public class AppBindRespDto {

    /** 应用编号（app.num） */
    private String appId;

    private String code;

    private String name;

    private Integer isOpen;

    private String configJson;
}
