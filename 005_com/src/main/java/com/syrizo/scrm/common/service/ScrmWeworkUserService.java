package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.OrgUserDto;

import java.util.List;

/**
 * 组织下的企微成员
 */
public interface ScrmWeworkUserService {

    /**
     * 每个组织（含子部门）的成员；找不到的组织不返回
     */
    List<OrgUserDto> getOrgOfWeworkUser(List<Long> deptIds);
}
