/*
 * Row for corp_suite_token, with Lombok getters and setters on every field. CorpSuiteTokenMapper
 * finds rows by corpId or authCorpId together with suiteId, or by bizId. The row stores the
 * permanentCode and the cached accessToken with expireTime, plus error fields.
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
 * 授权企业在第三方应用(套件)下的永久授权码与 access_token
 */
@Table(name = "corp_suite_token")
@Getter
@Setter
public class CorpSuiteToken {
    /**
     * Set by the database on insert (IDENTITY).
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String suiteId;

    private String authCorpId;

    private Integer agentId;

    private String permanentCode;

    private String accessToken;

    private Date expireTime;

    private Integer errCode;

    private String errMsg;

    private String errBizMsg;

    private Date errTime;

    private Date createTime;

    private Date updateTime;
}
