/*
 * Registered for CUSTOMER_NUM to MOBILE, this converter sends the deduplicated string customer
 * numbers as a list to the customer center and returns that service's map as it is.
 */
package com.syrizo.scrm.sop.operators.convert.customer;

import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * customerNum -> 手机号(客户中心记录的第一个手机号); 没有手机号的客户不在结果中
 */
@Service
public class CustomerNum2MobileConverter extends AbstractCustomerConverter {

    @Autowired
    private CcCustomerNumService ccCustomerNumService;

    @Override
    public IOperatorResultType fromResultType() {
        return OperatorResultCustomerType.CUSTOMER_NUM;
    }

    @Override
    public IOperatorResultType toResultType() {
        return OperatorResultCustomerType.MOBILE;
    }

    @Override
    public Map convert(Long bizId, Collection<?> ids) {
        // strIds yields a set, so it is copied into a list for the service; ConvertServiceImpl
        // turns a null map returned here into an empty one.
        return ccCustomerNumService.getMobileByCustomerNums(bizId, Lists.newArrayList(strIds(ids)));
    }
}
