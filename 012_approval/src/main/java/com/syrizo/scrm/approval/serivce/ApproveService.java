package com.syrizo.scrm.approval.serivce;

import cn.mirevo.wework.sdk.api.req.ApplyEventReq;

import com.syrizo.scrm.approval.dto.StartApprovalReqWrapper;

/**
 * Both overloads return the approval id; the wrapper form carries its own bizId alongside the
 * template and contents.
 */
public interface ApproveService {

    /**
     * 发起审批
     * @param req 审批req
     * @return 审批id
     */
    String startApproval(StartApprovalReqWrapper req);

    /**
     * 发起审批
     * @param bizId 业务id
     * @param applyEventReq 审批event
     * @return 审批id
     */
    String startApproval(Long bizId, ApplyEventReq applyEventReq);

}
