/*
 * Declares the secret availability checks: one module chosen by a request, or a list covering
 * every module.
 */
package com.syrizo.scrm.setting.service;

import com.syrizo.scrm.setting.dto.req.CheckSecretReq;
import com.syrizo.scrm.setting.dto.resp.CheckSecretResp;

import java.util.List;

public interface CheckSecretService {

    CheckSecretResp checkAvailable(CheckSecretReq req);

    List<CheckSecretResp> checkAllAvailable();
    
}
