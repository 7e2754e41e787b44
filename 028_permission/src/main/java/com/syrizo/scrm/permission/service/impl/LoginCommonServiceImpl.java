/*
 * Resolves a business's type from a WeWork corp id, a business id or an authorizing corp id
 * through mapper lookups, falling back to the TRIAL value when the input is blank or null or a
 * lookup finds nothing. isFitAccountLimit decides whether a user may log in by comparing the count
 * of opened users from UserMapper with the business's numCount. The methods hold no state beyond
 * the injected mappers and can be called in any order.
 */
package com.syrizo.scrm.permission.service.impl;

import com.syrizo.scrm.common.enums.BizType;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.permission.service.LoginCommonService;

import java.util.Objects;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class LoginCommonServiceImpl implements LoginCommonService {

    private static final Logger log = LoggerFactory.getLogger(LoginCommonServiceImpl.class);

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;


    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    /**
     * Two lookups: the corp id finds a WeworkCorp, and that corp's bizId finds the
     * BusinessCustomer whose type is returned.
     */
    @Override
    public int getBizType(String corpId) {
        log.info("getBizType: corpId:{}", corpId);
        if (StringUtils.isNotBlank(corpId)) {
            WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(corpId);
            if (Objects.nonNull(weworkCorp)) {
                Long bizId = weworkCorp.getBizId();
                BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
                if (Objects.nonNull(biz)) {
                    return biz.getType();
                }
            }
        }
        // A blank id, an unknown corp and a missing business all end here, so callers cannot tell
        // them apart from a real trial business.
        return BizType.TRIAL.getValue();
    }

    @Override
    public int getBizType(Long bizId) {
        log.info("getBizType: bizId={}", bizId);
        if (bizId != null) {
            BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
            if (Objects.nonNull(biz)) {
                return biz.getType();
            }
        }
        return BizType.TRIAL.getValue();
    }

    @Override
    public int getAuthBizType(String authCorpId) {
        log.info("getBizType: authCorpId:{}", authCorpId);
        if (StringUtils.isNotBlank(authCorpId)) {
            BusinessCustomer biz = businessCustomerMapper.getByAuthCorpId(authCorpId);
            if (Objects.nonNull(biz)) {
                return biz.getType();
            }
        }
        return BizType.TRIAL.getValue();
    }

    @Override
    public boolean isFitAccountLimit(BusinessCustomer biz, User user) {
        log.info("isFitAccountLimit: bizId:{},user:{}", biz, user);
        Integer bizCount = biz.getNumCount();
        //未设置账号数量限制，可以登录
        if (Objects.isNull(bizCount) || bizCount <= 0) {
            log.info("isFitAccountLimit: 未设置账号数量限制，可以登录, bizId:{},user:{}", biz, user);
            return true;
        }
        Long bizId = biz.getId();
        int openCount = userMapper.queryOpenCount(bizId);
        log.info("isFitAccountLimit: bizId:{}, openCount:{}, bizCount:{}", bizId, openCount, bizCount);
        //开通数量小于设置的账户数，可以登录
        if (openCount < bizCount) {
            log.info("isFitAccountLimit: 开通数量小于设置的账户数，可以登录,bizId:{},user:{}", biz, user);
            return true;
        } else {
            //开通数量大等于设置的账户数
            if (Objects.nonNull(user) && NumberUtils.INTEGER_ONE.equals(user.getIsOpen())) {
                log.info("isFitAccountLimit: 开通了示例云SCRM，可以登录, bizId:{}, user:{}", biz, user);
                return true;
            }
        }
        return false;
    }
}
