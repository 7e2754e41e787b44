/*
 * Row for corp_customized_token, with Lombok getters and setters on every field.
 * CorpCustomizedTokenMapper mostly finds these rows by a suiteId together with corpId, bizId, num
 * or state. Besides authCorpId and permanentCode, it caches accessToken, jsapiTicket and
 * agentTicket, each with its own expiry Date.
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
 * 代开发应用的回调 token 与 EncodingAESKey; num 是回调地址中的编号
 */
@Table(name = "corp_customized_token")
@Getter
@Setter
public class CorpCustomizedToken {
    /**
     * Filled by the database on insert (IDENTITY).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String num;

    private String suiteId;

    private Integer agentId;

    private String token;

    private String aesKey;

    private String authCorpId;

    private String permanentCode;

    private String accessToken;

    private Date expireTime;

    private String jsapiTicket;

    private Date jsapiTicketExpireTime;

    private String agentTicket;

    private Date agentTicketExpireTime;

    private String state;

    /**
     * Boxed Integer, the same type the mapper's getDevStatusByBizId returns and
     * setDevStatusByBizId takes, so null means unset.
     */
    private Integer devStatus;

    private Integer isAuth;

    private Date authTime;

    private Date deauthTime;

    private Date createTime;

    private Date updateTime;
}
