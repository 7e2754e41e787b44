/*
 * Maps customer numbers to wework contact ids within one bizId. fromResultType and toResultType
 * report the pair of OperatorResultCustomerType values this converter links. convert turns the ids
 * into strings with the inherited strIds and returns the customer-centre service's map unchanged.
 */
package com.syrizo.scrm.sop.operators.convert.customer;

import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * customerNum -> 企微联系人id; 不是企微联系人的客户不在结果中
 */
@Service
public class CustomerNum2WeworkContactIdConverter extends AbstractCustomerConverter {

    /**
     * Customer-centre service that performs the lookup; convert is its only use in this class.
     */
    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Override
    public IOperatorResultType fromResultType() {
        return OperatorResultCustomerType.CUSTOMER_NUM;
    }

    @Override
    public IOperatorResultType toResultType() {
        return OperatorResultCustomerType.WEWORK_CONTACT_ID;
    }

    @Override
    public Map convert(Long bizId, Collection<?> ids) {
        return ccCustomerNumService.getWeworkContactId(bizId, strIds(ids));
    }
}
