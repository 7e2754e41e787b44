/*
 * Result of an approval-token lookup: the merchant and enterprise ids, the token string and the
 * time it stops being valid.
 */
package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;
import java.util.Date;

import lombok.Data;

/**
 * 企业的审批应用 access token
 */
@Data
public class ScrmApprovalTokenResp implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String corpId;

    private String accessToken;

    private Date expireTime;
}
