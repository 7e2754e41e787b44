/*
 * Holds one payment configuration for a merchant.
 */
package com.syrizo.scrm.dal.payconfig.entity;

import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

/**
 * 商户支付配置
 */
@Table(name = "pay_config")
@Getter
@Setter
public class PayConfig {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Long bizId;

    private String payType;

    private String appId;

    /**
     * Stored as an Integer on/off value rather than a boolean.
     */
    private Integer open;
}
