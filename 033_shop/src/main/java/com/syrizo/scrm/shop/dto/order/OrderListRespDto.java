/*
 * One row of an order list: order identity, status, pay times, product lines, amounts and delivery
 * contact, plus the lead fields inherited from ScrmLeadsDto.
 */
package com.syrizo.scrm.shop.dto.order;

import com.syrizo.scrm.common.service.dto.ScrmLeadsDto;

import lombok.Data;

import java.util.List;

@Data
public class OrderListRespDto extends ScrmLeadsDto {

    /**
     * 	交易订单号	
     */
    private String orderId;
    private Integer orderStatus;
    private String payTime;
    private String prepayTime;
    private List<OrderProductInfoDto> productInfo;
    private Long orderPrice;
    private Long changeDownPrice;
    private Long discountedPrice;
    /**
     * 下单用户openId
     */
    private String openId;

    private String addressUserName;
    private String addressTelNumber;
    private String merchantNotes;

}
