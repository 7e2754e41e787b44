/*
 * Serializable member view holding weworkUserId, name, avatar, mobile and a contact QR code
 * string, with Lombok accessors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 锁客分配的成员
 */
@Data
public class WeworkUserResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String weworkUserId;

    private String name;

    private String avatar;

    /** 成员的联系我二维码 */
    private String qrCode;

    private String mobile;
}
