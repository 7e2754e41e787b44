package com.syrizo.scrm.chat.service;

import java.util.Set;

/**
 * 会话质检要用的成员、部门、商户信息
 */
public interface CacheService {

    /** 成员的编号 */
    String queryUserNum(String corpId, String weworkUserId);

    /** 成员所在的部门 id */
    Set<Integer> queryUserNode(String corpId, String weworkUserId);

    /** 这些部门及其全部下级部门的 id */
    Set<Integer> queryAllDepartment(String corpId, Set<Integer> nodeIds);

    /** 企业的商户 id */
    Long queryBizId(String corpId);
}
