/*
 * Declares saving a plan's alternative member ids and reading them back as member records.
 */
package com.syrizo.scrm.regionplan.service;

import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;

import java.util.List;

/**
 * <p>
 * 城市运营计划备用成员表 服务类
 * </p>
 *
 */
public interface AlternativeUserService {

    void saveAlternativeUser(Long companyId, Long planId, List<String> weworkUserIds);

    List<WeworkUserDto> getAlternativeUserList(String corpId, Long companyId, Long planId);
}
