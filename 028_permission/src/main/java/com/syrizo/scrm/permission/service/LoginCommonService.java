package com.syrizo.scrm.permission.service;

import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.permission.entity.User;

/**
 * Shared lookups used during login. The getBizType methods return TRIAL when nothing is found.
 */
public interface LoginCommonService {

    /**
     * 查询商家类型
     * @param corpId
     * @return
     */
    int getBizType(String corpId);

    /**
     * 查询商家类型
     * @param bizId
     * @return
     */
    int getBizType(Long bizId);

    /**
     * 查询商家类型
     * @param suiteAuthcorpId
     * @return
     */
    int getAuthBizType(String suiteAuthcorpId);

    /**
     * 判断当前登录账号是否在开通账号数限制内
     * @param bizCustomer 商家信息
     * @param user
     * @return true 可以登录，false 不能登录
     */
    boolean isFitAccountLimit(BusinessCustomer bizCustomer, User user);

}
