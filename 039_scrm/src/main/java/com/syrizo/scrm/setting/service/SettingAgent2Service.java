/*
 * Declares saving an agent secret setting from a request, reading its detail, and producing random
 * aeskey and token strings.
 */
package com.syrizo.scrm.setting.service;

import com.syrizo.scrm.setting.dto.req.SetAgentSecretReq;
import com.syrizo.scrm.setting.dto.resp.GetAgentTokenCfg;

public interface SettingAgent2Service {

    boolean set(SetAgentSecretReq req);

    GetAgentTokenCfg detail();

    String rndAeskey();

    String rndToken();

}
