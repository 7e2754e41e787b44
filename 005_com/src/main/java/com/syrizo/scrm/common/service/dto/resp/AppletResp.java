/*
 * Serializable mini-program record: merchant id, app id, store name and user name.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 小程序信息
 */
@Data
public class AppletResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bizId;
    private String appId;
    private String storeName;
    private String userName;
}
