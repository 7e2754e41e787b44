package com.syrizo.scrm.setting.dto.resp;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * A self-built app's settings: those of GetCorpTokenCfg (its corp among them), with its agent, appid and the IP
 * whitelist to enter in WeChat Work.
 */
@Data
@EqualsAndHashCode(callSuper = true)
public class GetAgentTokenCfg extends GetCorpTokenCfg {

    private Integer agentId;

    private String appId;

    /**
     * IP whitelist text to copy into the app's trusted IP setting in WeChat Work.
     */
    private String whiteList;
}
