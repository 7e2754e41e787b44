/*
 * Request parameters for a pre-check of how many task results a SOP content will produce. Callers
 * should run validate() before use: it rejects a missing bizId or sopContentId, validates each
 * customer entry, and fills in wantedResultType when it is missing or unknown.
 */
package com.syrizo.scrm.sop.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;

import java.util.Collection;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 提交任务结果数量核算预检请求参数
 *
 */
@Data
public class CallSopCalcTaskReq {
    // 主体id
    private Long bizId;
    private Long sopContentId;
    // 客户信息集合
    private Collection<CustomerItem> customerList;
    private String preRequestId;
    //  想要返回的结果，客户还是数量，参考 OperatorResultCustomerType
    private Integer wantedResultType;

    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        Preconditions.checkArgument(Objects.nonNull(sopContentId), "sopContentId");
        // A null or empty customer list passes; only entries that are present get checked.
        if (CollectionUtils.isNotEmpty(customerList)) {
            for (CustomerItem customerItem : customerList) {
                customerItem.validate();
            }
        }
        // A null type, or one that getByType cannot resolve, falls back to CUSTOMER_NUM, so the
        // request asks for a count instead of failing.
        if (Objects.isNull(wantedResultType) || Objects.isNull(OperatorResultCustomerType.getByType(wantedResultType))) {
            wantedResultType = OperatorResultCustomerType.CUSTOMER_NUM.getType();
        }
    }
}
