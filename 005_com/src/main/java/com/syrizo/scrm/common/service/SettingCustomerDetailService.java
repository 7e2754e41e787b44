/*
 * Declares the operations for customer-tagging configuration details: querying them with an extra
 * action code, adding one, and batch-modifying them from a configuration-level DTO rather than a
 * detail DTO.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.req.SettingCustomerConfigDto;
import com.syrizo.scrm.common.service.dto.req.SettingCustomerDetailDto;

import java.util.List;

/**
 * <p>
 * 标客配置详情表 服务类
 * </p>
 *
 */
public interface SettingCustomerDetailService  {

    /**
     * 查询标客配置详情
     */
    List<SettingCustomerDetailDto> getCustomerDetail(SettingCustomerDetailDto dto,Integer action);
    /**
     * 新增标客配置详情
     */
    void addCustomerDetail(SettingCustomerDetailDto settingCustomerDetailDto);

    void butchModCustomerDetail(SettingCustomerConfigDto dto);
}
