package com.syrizo.scrm.setting.dto.resp;

import lombok.Data;

/**
 * An app's settings as shown to the corp: its secret, and the callback URL, Token and
 * EncodingAESKey to enter in WeChat Work.
 */
@Data
public class GetCorpTokenCfg {

    private String corpId;

    private String secret;

    /**
     * The URL WeChat Work posts this app's callback events to.
     */
    private String callbackUrl;

    private String token;

    private String aeskey;
}
