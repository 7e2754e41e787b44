package com.syrizo.scrm.wework.corp.service;

import com.syrizo.scrm.dal.wework.entity.WeworkCorp;

import java.util.List;

/**
 * 授权企业
 */
public interface WeworkCorpService {

    /**
     * 企业，不存在时为 null
     */
    WeworkCorp getByCorpId(String corpId);

    /**
     * 会话存档等明文数据使用的企业 id：代开发应用（useAgent 为 1 或新版代开发企业）时为代开发应用配置的明文 corpId，
     * 其余为 corpId 本身
     */
    String getDecryptCorpId(String corpId, Integer useAgent, Long bizId);

    /**
     * 保存新授权的企业
     */
    void insert(WeworkCorp corp);

    /**
     * 所有已授权企业的 corpId
     */
    List<String> getCorpIds();
}
