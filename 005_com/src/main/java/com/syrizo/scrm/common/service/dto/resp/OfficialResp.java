/*
 * Serializable official account profile identified by merchant id and appId, with nickname, avatar
 * image and user name; Lombok supplies the accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 公众号信息
 */
@Data
public class OfficialResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bizId;
    private String appId;
    private String nickName;
    private String headImg;
    private String userName;
}
