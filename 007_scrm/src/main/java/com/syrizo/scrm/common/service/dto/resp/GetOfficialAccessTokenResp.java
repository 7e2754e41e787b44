/*
 * Serializable Lombok data holder pairing an access token with a component app id.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class GetOfficialAccessTokenResp implements Serializable {

    private String accessToken;
    private String componentAppId;

}
