package com.syrizo.scrm.common.service;

import java.util.List;

/**
 * Contract for starting a refund approval on an order; implementations return the approval number,
 * and the interface itself places no null or empty rules on any argument.
 */
public interface ScrmRefundApprovalService {

    /**
     * 发起退款审批
     * @param orderId 订单ID
     * @param orderNo 订单号
     * @param title 审批标题
     * @param applicantId 申请人ID
     * @param applicantName 申请人名称
     * @param reason 退款原因
     * @param imageUrls 截图URL列表
     * @param remark 备注
     * @return 审批单号
     */
    String addRefundApproval(Long orderId,
                             String orderNo,
                             String title,
                             Long applicantId,
                             String applicantName,
                             String reason,
                             List<String> imageUrls,
                             String remark);
}
