/*
 * Carries the key of the QR code whose scan status is polled.
 */
package com.syrizo.scrm.wwlogin.dto.req;

import lombok.Data;

/**
 * 查询扫码状态的请求
 */
@Data
public class CheckReq {
    private String qrcodeKey;
}
