package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.ScrmApprovalReq;
import com.syrizo.scrm.common.service.dto.req.ScrmApprovalTokenReq;
import com.syrizo.scrm.common.service.dto.req.ScrmRefreshTokenReq;
import com.syrizo.scrm.common.service.dto.resp.ScrmApprovalTokenResp;

/**
 * 企业微信审批：发起审批，审批应用的 access token
 */
public interface ScrmApproveService {

    /**
     * 发起审批
     * @return 审批单号
     */
    String startApproval(ScrmApprovalReq req);

    /**
     * 按企业id查询审批应用的 token 记录，没有时返回 null
     */
    ScrmApprovalTokenResp getApprovalToken(ScrmApprovalTokenReq req);

    /**
     * 刷新企业的审批应用 access token
     */
    void freshApproveAccessToken(ScrmRefreshTokenReq req);

    /**
     * 按商家id获取审批应用的 access token
     */
    String getApproveAccessToken(ScrmApprovalTokenReq req);
}
