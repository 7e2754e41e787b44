/*
 * Row for qyapi_suite_token, with Lombok getters and setters on every field. QyapiSuiteTokenMapper
 * finds it by suiteId rather than corpId. It pairs suiteSecret with suiteTicket and its
 * suiteTicketUpdateTime, and its token expiry is named accessTokenExpireTime instead of
 * expireTime.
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
 * 第三方应用(套件)的回调 token 与 EncodingAESKey
 */
@Table(name = "qyapi_suite_token")
@Getter
@Setter
public class QyapiSuiteToken {
    /**
     * Filled in by the database on insert (IDENTITY).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String suiteId;

    private String token;

    private String aesKey;

    private String suiteSecret;

    private String suiteTicket;

    private Date suiteTicketUpdateTime;

    private String accessToken;

    private Date accessTokenExpireTime;

    private Date createTime;

    private Date updateTime;
}
