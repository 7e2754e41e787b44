/*
 * QR code address for a personal poster, with its merchant id.
 */
package com.syrizo.scrm.friendfission.dto.resp;

import lombok.Data;

/**
 * 专属海报二维码
 */
@Data
public class QrcodeUrlResp {
    private String qrcodeUrl;
    private Long bizId;
}
