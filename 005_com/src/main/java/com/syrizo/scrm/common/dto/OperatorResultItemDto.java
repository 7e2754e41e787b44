/*
 * One customer in an operator result, with the member who follows it; the member id may be empty.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 算子结果中的一个客户, 及跟进它的成员(可为空)
 */
@Data
public class OperatorResultItemDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private String customerId;

    private String memberId;
}
