/*
 * Response DTO holding only the URL of an authorization QR code.
 */
package com.syrizo.scrm.shop.dto.register;

import lombok.Data;

@Data
public class AuthQrCodeResp {

    /**授权二维码URL.*/
    private String authQrCodeUrl;
}
