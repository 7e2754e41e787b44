/*
 * Serializable request holding the list of refund reasons and the approval mode; nothing is
 * validated.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.syrizo.scrm.common.dto.RefundReasonDto;
import lombok.Data;

import java.io.Serializable;
import java.util.List;

/**
 * 退款原因设置
 */
@Data
public class RefundReasonReq implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<RefundReasonDto> refundReasons;

    /** 退款审批方式 */
    private Integer approvalType;
}
