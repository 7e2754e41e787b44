/*
 * Serializable Lombok data holder for an app id, component app id, nickname and head image.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

@Data
public class GetLatestOfficialAppIdResp implements Serializable {

    private String appId;
    private String componentAppId;
    private String nickname;
    private String headImg;


}
