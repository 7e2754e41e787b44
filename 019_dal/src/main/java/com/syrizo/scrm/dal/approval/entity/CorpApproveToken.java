/*
 * Entity for one corp_approve_token row, holding an approval app's credentials for a merchant and
 * corp. The row also keeps the cached access token and its expiry, an optional proxy setting, and
 * the last error recorded during a token update.
 */
package com.syrizo.scrm.dal.approval.entity;

import java.util.Date;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 审批应用的 secret、access_token 与回调 token、EncodingAESKey
 */
@Table(name = "corp_approve_token")
@Getter
@Setter
public class CorpApproveToken {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String corpId;

    private String secret;

    private String accessToken;

    private Date expireTime;

    private String token;

    private String aesKey;

    private String proxyAddress;

    private Integer proxyPort;

    private String proxyType;

    /**
     * errCode, errMsg, errBizMsg and errTime are written together with the token by
     * CorpApproveTokenMapper.updateAccessToken.
     */
    private Integer errCode;

    private String errMsg;

    private String errBizMsg;

    private Date errTime;

    private Long updateBy;

    private Date createTime;

    private Date updateTime;
}
