package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;

import java.util.List;

/**
 * 批量缓存客户手机号
 */
public interface CachePhoneService {

    /**
     * 缓存一批客户，返回批次号和数量
     */
    BatchPhoneDto batchIdByCustomer(List<CustomerDto> customers);

    /**
     * 按批次号取缓存的客户
     */
    List<CustomerDto> getCustomer(String num);
}
