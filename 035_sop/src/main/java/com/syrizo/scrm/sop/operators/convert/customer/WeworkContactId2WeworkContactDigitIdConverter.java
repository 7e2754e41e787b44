/*
 * Maps wework contact ids to wework digit ids within one bizId. The from and to result types name
 * the pair this converter links. convert turns the incoming ids into strings with the inherited
 * strIds and returns the raw map from the WeworkContactMapper query as it is.
 */
package com.syrizo.scrm.sop.operators.convert.customer;

import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;

import java.util.Collection;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 企微联系人id -> 营销宝联系人id(weworkDigitId); 没有的联系人不在结果中
 */
@Service
public class WeworkContactId2WeworkContactDigitIdConverter extends AbstractCustomerConverter {

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Override
    public IOperatorResultType fromResultType() {
        return OperatorResultCustomerType.WEWORK_CONTACT_ID;
    }

    @Override
    public IOperatorResultType toResultType() {
        return OperatorResultCustomerType.WEWORK_CONTACT_DIGIT_ID;
    }

    /**
     * No filtering or reshaping happens here, so which contacts appear in the map depends only on
     * the mapper query.
     */
    @Override
    public Map convert(Long bizId, Collection<?> ids) {
        return weworkContactMapper.queryWeworkDigitIdByContactId(bizId, strIds(ids));
    }
}
