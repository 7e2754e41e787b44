/*
 * Carries one merchant's chat-archive settings together with one private-key version, and
 * validate() rejects incomplete settings before they are used.
 */
package com.syrizo.scrm.dal.chat.dto;

import com.google.common.base.Preconditions;

import org.apache.commons.lang3.StringUtils;

import lombok.Data;

/**
 * 会话存档配置：商户的存档 secret、access token、代理，以及一个版本的私钥
 */
@Data
public class ChatConfigDto {
    private Long bizId;
    private String corpId;
    private String secret;
    private String accessToken;
    private Integer version;
    private String privateKey;
    private String proxyType;
    private String proxyAddress;
    private Integer proxyPort;
    
    /** 拉取前检查必填项 */
    public void validate() {
        // Each check throws IllegalArgumentException with its message on failure, and isNotBlank
        // also rejects whitespace-only strings; accessToken and the proxy fields are not checked
        // and may stay null.
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId not null");
        Preconditions.checkArgument(StringUtils.isNotBlank(secret), "secret not null");
        // version is checked only for null, so zero passes.
        Preconditions.checkArgument(version != null, "version not null");
        Preconditions.checkArgument(StringUtils.isNotBlank(privateKey), "privateKey not null");
    }
}
