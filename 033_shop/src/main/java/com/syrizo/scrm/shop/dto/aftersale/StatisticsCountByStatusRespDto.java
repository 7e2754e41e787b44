/*
 * Four boxed counts, one per after-sale status bucket, each null unless set.
 */
package com.syrizo.scrm.shop.dto.aftersale;

import lombok.Data;

/**
 * 售后单按状态计数：待处理、待收货、退款失败、逾期未退款
 */
@Data
public class StatisticsCountByStatusRespDto {
    private Integer waitCount;
    private Integer waitReceiveCount;
    private Integer refundFailCount;
    private Integer overdueRefundCount;
}
