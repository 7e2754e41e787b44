/*
 * Row for corp_contact_token, with Lombok getters and setters on every field. It has no agentId
 * and no tickets, only one accessToken with its expireTime. Its err* fields line up with parameter
 * names of CorpContactTokenMapper's update methods.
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
 * 企业通讯录应用的回调 token 与 EncodingAESKey
 */
@Table(name = "corp_contact_token")
@Getter
@Setter
public class CorpContactToken {
    /**
     * Database-assigned on insert (IDENTITY), so it stays null until the row is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String token;

    private String aesKey;

    private String secret;

    private String accessToken;

    private Date expireTime;

    private Integer errCode;

    private String errMsg;

    private String errBizMsg;

    private Date errTime;

    private Date createTime;

    private Date updateTime;
}
