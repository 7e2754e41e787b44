package com.syrizo.scrm.setting.dto.req;

import lombok.Data;

/**
 * The secret of one of the corp's WeChat Work apps (contacts, customer contact).
 */
@Data
public class SetCorpSecretReq {

    private String secret;
}
