/*
 * Row for agent_token, with Lombok getters and setters on every field. It has the same columns as
 * CorpAgentToken plus proxyAddress, proxyPort and proxyType. AgentTokenMapper reads it by bizId or
 * corpId, and the err* fields match its update parameter names.
 */
package com.syrizo.scrm.dal.agent.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 企业自建应用(按 bizId)的回调 token 与 EncodingAESKey
 */
@Table(name = "agent_token")
@Getter
@Setter
public class AgentToken {
    /**
     * IDENTITY key filled by the database on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private Integer agentId;

    private String token;

    private String aesKey;

    private String secret;

    private String accessToken;

    private Date expireTime;

    private String jsapiTicket;

    private Date jsapiTicketExpireTime;

    private String agentTicket;

    private Date agentTicketExpireTime;

    /**
     * The three proxy fields are plain columns; this class does no checking of the port range or
     * the type values.
     */
    private String proxyAddress;

    private Integer proxyPort;

    private String proxyType;

    private Integer errCode;

    private String errMsg;

    private String errBizMsg;

    private Date errTime;

    private Date createTime;

    private Date updateTime;
}
