package com.syrizo.scrm.order.dto;

import lombok.Data;

/**
 * 订单的业绩归属判定结果
 */
@Data
public class JudgeOrderBelongUserIdDto {
    /** 业绩归属成员, 没有归属时为 null */
    private Long belongUserId;
}
