/*
 * Resolves the payment-config app id for a merchant and payment channel code.
 */
package com.syrizo.scrm.common.service;

/**
 * 支付配置查询
 */
public interface ScrmPayService {

    String getPayConfigAppIdByBizId(Long bizId, String payChannelCode);
}
