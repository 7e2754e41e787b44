package com.syrizo.scrm.setting.dto.req;

import lombok.Data;

/**
 * A self-built app's settings: its corp and agent, secret, callback token and EncodingAESKey, and
 * the proxy its calls go out through.
 */
@Data
public class SetAgentSecretReq {

    private String corpId;

    private Integer agentId;

    private String secret;

    private String token;

    private String aeskey;

    /**
     * proxyAddress and proxyPort together give the outbound proxy for this app's API calls.
     */
    private String proxyAddress;

    private Integer proxyPort;
}
