/*
 * Serializable lookup key for an approval-app token, holding a merchant id and an enterprise id;
 * callers fill whichever one the lookup uses.
 */
package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * 查询审批应用 token：getApprovalToken 按 corpId，getApproveAccessToken 按 bizId
 */
@Data
public class ScrmApprovalTokenReq implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String corpId;
}
