/*
 * Merchant lookups that move between merchant id, merchant number and corp id, plus merchant-level
 * flags and lists of merchant ids or corp ids.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.service.dto.resp.NetSchoolAppResp;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 商户查询
 */
public interface ScrmBizService {

    /**
     * Resolves corp id to merchant number, the reverse of getCorpIdByNum below.
     */
    String getBizNumByCorpId(String corpId);

    String getCorpIdByNum(String num);

    List<String> getAllCorpIds();

    List<BizSimpleDto> getAll();

    BizSimpleDto getById(Long id);

    BizSimpleDto getByCorpId(String corpId);

    BizSimpleDto getByNum(String num);

    /**
     * 商户套餐是否开通crm
     */
    Boolean isOpenCrm(Long bizId);

    NetSchoolAppResp getNetSchoolAppResp(Long bizId);

    /**
     * Returns a map from merchant id to corp id for a batch of ids.
     */
    Map<Long, String> getCorpIdsByIds(Collection<Long> ids);

    /**
     * Together with getMainBizId, this distinguishes one merchant from the rest.
     */
    Boolean isMainBiz(Long bizId);

    List<Long> excludeBizIds();

    List<Long> queryAllBizIds();

    List<String> excludeCorpIds();

    Long getMainBizId();
}
