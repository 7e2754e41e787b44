/*
 * Customer-detail support for one merchant: it fills detail fields onto arbitrary list elements by
 * mobile number, and returns leads DTOs for the same kind of mobile list.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.ScrmLeadsDto;

import java.util.List;

/**
 * 客户详情补充（线索信息）
 */
public interface CustomerDetailSupportService {

    /**
     * 按手机号给列表元素填充客户详情参数
     */
    void setCustomerDetailParams(Long bizId, List<String> mobiles, List<?> list);

    /**
     * This is a plain query, unlike the method above, which writes into the caller's list.
     */
    List<ScrmLeadsDto> leadsDtoList(Long bizId, List<String> mobiles);
}
