/*
 * Plain data holder for one payment configuration entry, with Lombok generating accessors,
 * equality and toString over all its fields.
 */
package com.syrizo.scrm.order.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@ToString
@EqualsAndHashCode
public class PaymentEntityRespDto {

    private String payGroupKey;

    private String payGroupName;

    private String appId;

    private String mchId;

    private String mchAppId;

    private Integer payChannelType;

    private String payChannelTypeName;

    private String payConfigNum;

    private Long bizId;
}
