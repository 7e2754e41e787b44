package com.syrizo.scrm.common.service;

/**
 * 客户域对外：账号注册。
 */
public interface ScrmCustomerVerifyService {
    /**
     * 注册客户账号
     */
    String registerCustomerAccount(Long enterpriseId, String mobile, String customerId);
}
