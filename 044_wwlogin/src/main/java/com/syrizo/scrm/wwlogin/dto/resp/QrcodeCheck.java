/*
 * Holds the JSON result of a QR code check. Lombok @Data generates its accessors, and each
 * @JsonAlias lets Jackson also bind a snake_case key such as auth_code to its camelCase field.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

@Data
public class QrcodeCheck {
    private String status;
    @JsonAlias("auth_source")
    private String authSource;
    @JsonAlias("auth_code")
    private String authCode;
    @JsonAlias("corp_id")
    private Long corpId;
    @JsonAlias("corp_type")
    private Integer corpType;
    @JsonAlias("confirm_vid")
    private String confirmVid;
    @JsonAlias("confirm_corpid")
    private String confirmCorpid;
    /**
     * Has no alias, so it binds only from the key clientip.
     */
    private String clientip;
    @JsonAlias("confirm_clientip")
    private String confirmClientip;
}
