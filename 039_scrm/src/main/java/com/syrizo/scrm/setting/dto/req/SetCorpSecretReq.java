package com.syrizo.scrm.setting.dto.req;

import lombok.Data;

/**
 * The secret of one of the corp's WeChat Work apps (contacts, customer contact).
 */
@Data
public class SetCorpSecretReq {

    /**
     * The corp the secret belongs to; the approval app's falls back to the logged-in user's corp.
     */
    private String corpId;

    /**
     * The app secret stored for corpId.
     */
    private String secret;
}
