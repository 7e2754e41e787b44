/*
 * Registered for CUSTOMER_NUM to CUSTOMER_MAIN_ID, so ConvertServiceImpl routes that pair here.
 * convert sends the deduplicated string ids to the customer center in one detail query and builds
 * the map from the details returned.
 */
package com.syrizo.scrm.sop.operators.convert.customer;

import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerDetailService;

import com.google.common.collect.Maps;
import com.syrizo.scrm.common.enums.IOperatorResultType;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * customerNum -> 客户中心的客户主id(mainNum); 没有主id的客户不在结果中
 */
@Service
public class CustomerNum2CustomerMainIdConverter extends AbstractCustomerConverter {

    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;

    @Override
    public IOperatorResultType fromResultType() {
        return OperatorResultCustomerType.CUSTOMER_NUM;
    }

    @Override
    public IOperatorResultType toResultType() {
        return OperatorResultCustomerType.CUSTOMER_MAIN_ID;
    }

    @Override
    public Map convert(Long bizId, Collection<?> ids) {
        Map<String, String> result = Maps.newHashMap();
        // All ids go in a single batch call; the result is keyed by the customerNum each detail
        // reports, not by the input objects.
        List<CustomerDetailResp> details = ccCustomerDetailService.queryCustomerDetails(bizId, strIds(ids));
        for (CustomerDetailResp detail : details) {
            // Blank main numbers are skipped: details (c1, m1) and (c2, blank) give {c1=m1}, so c2
            // is absent rather than mapped to null.
            if (StringUtils.isNotBlank(detail.getMainNum())) {
                result.put(detail.getCustomerNum(), detail.getMainNum());
            }
        }
        return result;
    }
}
