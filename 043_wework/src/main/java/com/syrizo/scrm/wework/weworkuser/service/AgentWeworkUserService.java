package com.syrizo.scrm.wework.weworkuser.service;

import com.syrizo.scrm.dal.wework.entity.WeworkUser;

import java.util.Collection;
import java.util.Map;

/**
 * 企业微信员工数据
 *
 */
public interface AgentWeworkUserService {

    /**
     * 查询员工数据
     * @param bizId
     * @param weworkUserIds
     * @return
     */
    Map<String, WeworkUser> queryUserByWeworkUserIds(Long bizId, Collection<String> weworkUserIds);

}
