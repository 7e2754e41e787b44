/*
 * Serializable pair of a corp's total and remaining acquisition quota, both held as Long.
 */
package com.syrizo.scrm.acquisition.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 企业的获客额度
 */
@Data
public class LinkQuotaDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 总额度 */
    private Long total;

    /** 剩余额度 */
    private Long balance;
}
