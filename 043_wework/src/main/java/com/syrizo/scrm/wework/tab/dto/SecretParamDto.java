/*
 * Lombok @Data bean grouping tenant, corp and account identifiers with user and contact fields.
 */
package com.syrizo.scrm.wework.tab.dto;

import java.util.List;

import lombok.Data;

@Data
public class SecretParamDto {

    /**
     * 租户id
     */
    private Long bizId;

    /**
     * 租户企业id
     */
    private String corpId;

    /**
     * 企微微信ID
     */
    private String wxId;

    private String wxKey;

    private String wxSecretKey;

    private String weworkUserId;

    private String contactId;

    private String unionId;

    private String weworkUserMobile;

    /**
     * Holds any number of contact mobiles, unlike the single weworkUserMobile string.
     */
    private List<String> contactMobiles;

}
