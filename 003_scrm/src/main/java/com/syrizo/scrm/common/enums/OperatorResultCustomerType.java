/*
 * Lists seven customer identifier kinds coded 1 to 7, exposed through the IOperatorResultType
 * getters; getByType resolves a stored type code to its constant.
 */
package com.syrizo.scrm.common.enums;

import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum OperatorResultCustomerType implements IOperatorResultType {
    LEADS_ID(1,"crm leadsId"),
    MOBILE(2,"手机号"),
    WEWORK_CONTACT_ID(3,"企微联系人ID（加密）"),
    DECRY_WEWORK_CONTACT_ID(4,"解密版企微联系人ID"),
    WEWORK_CONTACT_DIGIT_ID(5,"营销宝企微联系人ID"),
    CUSTOMER_MAIN_ID(6,"客户中心用户主ID"),
    CUSTOMER_NUM(7,"customerNum"),
    ;

    private Integer type;
    private String desc;

    /**
     * Built by streaming values() after all constants exist; toMap throws on a repeated code,
     * failing class initialization.
     */
    private static final Map<Integer,OperatorResultCustomerType> MAP = Arrays.stream(values())
            .collect(Collectors.toMap(OperatorResultCustomerType::getType, Function.identity()));

    @Override
    public Integer getType() {
        return type;
    }

    @Override
    public String getDesc() {
        return desc;
    }

    OperatorResultCustomerType(Integer type, String desc) {
        this.type = type;
        this.desc = desc;
    }

    /**
     * Returns null for unknown codes such as 0.
     */
    public static OperatorResultCustomerType getByType(Integer type) {
        return MAP.get(type);
    }
}
