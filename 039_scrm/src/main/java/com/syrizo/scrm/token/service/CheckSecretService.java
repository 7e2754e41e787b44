/*
 * Declares the contract for checking a corp's stored tokens and secrets, one module or all.
 */
package com.syrizo.scrm.token.service;

import com.syrizo.scrm.token.dto.req.CheckSecretReq;
import com.syrizo.scrm.token.dto.resp.CheckSecretResp;

import java.util.List;

public interface CheckSecretService {

    CheckSecretResp checkAvailable(CheckSecretReq req);

    List<CheckSecretResp> checkAllAvailable();
}
