package com.syrizo.scrm.websocket.service.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * Sign-in request body: the account the websocket session is held under.
 */
@Data
public class SignInRequest implements Serializable {

    /**
     * Fixed serialization version. Change it only if the serialized form becomes incompatible.
     */
    private static final long serialVersionUID = 1L;

    private String account;

}
