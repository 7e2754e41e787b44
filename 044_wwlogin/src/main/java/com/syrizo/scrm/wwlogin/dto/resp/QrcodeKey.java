/*
 * Carries a QR code key, also readable from the JSON key qrcode_key.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import com.fasterxml.jackson.annotation.JsonAlias;

import lombok.Data;

@Data
public class QrcodeKey {
    @JsonAlias("qrcode_key")
    String qrcodeKey;
}
