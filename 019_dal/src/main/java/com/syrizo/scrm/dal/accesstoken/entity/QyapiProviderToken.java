/*
 * Row for qyapi_provider_token, with Lombok getters and setters on every field. Unlike the corp_*
 * rows it has no bizId and no error fields. It holds only the token/aesKey pair, providerSecret
 * and one cached accessToken with expireTime, and it is looked up by corpId.
 */
package com.syrizo.scrm.dal.accesstoken.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 服务商的回调 token 与 EncodingAESKey
 */
@Table(name = "qyapi_provider_token")
@Getter
@Setter
public class QyapiProviderToken {
    /**
     * Database-assigned on insert (IDENTITY).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String corpId;

    private String token;

    private String aesKey;

    private String providerSecret;

    private String accessToken;

    private Date expireTime;

    private Date createTime;

    private Date updateTime;
}
