package com.syrizo.scrm.common.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.OperatorResultStatus;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 算子(圈客条件)的计算结果: 一批客户, 每个客户可带上跟进的成员。按 requestId 存在 Elasticsearch 中。
 */
@Data
public class OperatorResult implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 结果的请求id */
    private String requestId;

    private Long bizId;

    /** 客户id的类型, 见 OperatorResultCustomerType */
    private Integer customerType;

    /** 成员id的类型, 见 OperatorResultMemberType */
    private Integer memberType;

    /** 见 OperatorResultStatus */
    private Integer status;

    /**
     * validate leaves the list, the id types and the times unchecked, so an empty or null list
     * passes.
     */
    private List<OperatorResultItemDto> list;

    private Date createTime;

    private Date updateTime;

    /**
     * A result needs its request id, its business and a known status; otherwise
     * IllegalArgumentException is thrown.
     */
    public void validate() {
        // Whitespace-only ids count as blank and are rejected as well.
        Preconditions.checkArgument(StringUtils.isNotBlank(requestId), "requestId is null or empty");
        Preconditions.checkArgument(Objects.nonNull(bizId), "bizId is null");
        // The status is checked by looking it up in OperatorResultStatus; a value the lookup does
        // not resolve fails here.
        Preconditions.checkArgument(Objects.nonNull(OperatorResultStatus.getByStatus(status)), "status is not valid");
    }
}
