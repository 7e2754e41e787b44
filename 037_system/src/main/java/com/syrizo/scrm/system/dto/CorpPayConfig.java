/*
 * Holds a company's payment settings as plain strings; Lombok @Data generates accessors, equals
 * and hashCode.
 */
package com.syrizo.scrm.system.dto;

import lombok.Data;

@Data
public class CorpPayConfig {

    private String companyTag;

    private String payAppId;

    private String payAwardAppId;

    private String unionPayQrcode;

    private String allinPayQrcode;

    private String payMchName;
}
