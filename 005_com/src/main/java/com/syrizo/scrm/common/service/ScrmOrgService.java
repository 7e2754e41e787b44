/*
 * Institution queries for one merchant: a flat list filtered by deletion flag, or the tree
 * returned as its roots.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.resp.OrgRespDto;
import com.syrizo.scrm.common.service.dto.resp.ScrmOrgRespDto;

import java.util.List;

/**
 * 机构查询
 */
public interface ScrmOrgService {

    /**
     * isDeleted is passed through as the deletion filter for the flat list.
     */
    List<OrgRespDto> getAllByBizId(Long bizId, Integer isDeleted);

    /**
     * 商户的机构树, 只返回根节点
     */
    List<ScrmOrgRespDto> queryList(Long bizId);
}
