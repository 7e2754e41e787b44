/*
 * Reads and writes authorized-corp records through WeworkCorpMapper. It also picks the corp id to
 * use for plaintext data, switching to the corp id in AgentToken only when the corp uses an agent
 * app and a token with a non-blank corp id exists.
 */
package com.syrizo.scrm.wework.corp.service.impl;

import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.dal.agent.entity.AgentToken;
import com.syrizo.scrm.dal.agent.mapper.AgentTokenMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;

import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Service
public class WeworkCorpServiceImpl implements WeworkCorpService {

    @Resource
    private WeworkCorpMapper weworkCorpMapper;

    @Resource
    private AgentTokenMapper agentTokenMapper;

    @Override
    public WeworkCorp getByCorpId(String corpId) {
        // A blank id returns null without a database call.
        if (StringUtils.isBlank(corpId)) {
            return null;
        }
        return weworkCorpMapper.getByCorpId(corpId);
    }

    @Override
    public String getDecryptCorpId(String corpId, Integer useAgent, Long bizId) {
        WeworkCorp corp = getByCorpId(corpId);
        if (corp == null) {
            // An unknown corp falls back to the id as given.
            return corpId;
        }
        // The token is consulted only when useAgent or the corp's isNewDkf equals YES.
        if (!YnEnum.YES.getValue().equals(useAgent) && !YnEnum.YES.getValue().equals(corp.getIsNewDkf())) {
            return corpId;
        }
        // An explicit bizId takes priority; otherwise the corp's own bizId is used.
        AgentToken agentToken = agentTokenMapper.queryByBizId(bizId != null ? bizId : corp.getBizId());
        // A missing token or a blank token corp id also falls back to the given id. So the result
        // is null only when corpId was null.
        if (agentToken == null || StringUtils.isBlank(agentToken.getCorpId())) {
            return corpId;
        }
        return agentToken.getCorpId();
    }

    @Override
    public void insert(WeworkCorp corp) {
        weworkCorpMapper.insertSelective(corp);
    }

    @Override
    public List<String> getCorpIds() {
        return weworkCorpMapper.selectAllAuthedCorpIds();
    }
}
