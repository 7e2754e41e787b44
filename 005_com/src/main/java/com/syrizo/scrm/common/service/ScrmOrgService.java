package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.resp.OrgRespDto;

import java.util.List;

/**
 * 机构查询
 */
public interface ScrmOrgService {

    List<OrgRespDto> getAllByBizId(Long bizId, Integer isDeleted);
}
