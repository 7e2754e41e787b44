/*
 * Response DTO carrying order counts for three statuses: awaiting payment, awaiting shipment and
 * awaiting acceptance.
 */
package com.syrizo.scrm.shop.dto.order;

import lombok.Data;

@Data
public class StatisticsCountByStatusRespDto {

    /**待付款数量.*/
    private Long waitPayCount;

    /**待发货数量.*/
    private Long waitDeliveryCount;

    /**待接单数量.*/
    private Long waitOrderCount;
}
