/*
 * Row for corp_mini_program_token, with Lombok getters and setters on every field. It has the same
 * columns as CorpExternalPayToken: a secret and one cached accessToken with its expireTime. Its
 * err* fields are written through CorpMiniProgramTokenMapper's update methods.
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
 * 企业小程序 secret 所获取的 access_token
 */
@Table(name = "corp_mini_program_token")
@Getter
@Setter
public class CorpMiniProgramToken {
    /**
     * Database-generated on insert (IDENTITY), so leave it null on new rows.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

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
