package com.syrizo.scrm.sop.service;

import com.syrizo.scrm.common.dto.OperatorResult;

/**
 * 算子结果的客户id、成员id类型转换
 */
public interface OperatorConvertService {

    /**
     * 把结果的客户id转成 wantedResultType(OperatorResultCustomerType) 类型, 成员id转成 userId
     */
    OperatorResult resultConvert(OperatorResult result, Integer wantedResultType);
}
