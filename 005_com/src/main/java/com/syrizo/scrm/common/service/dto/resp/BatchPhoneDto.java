/*
 * Serializable holder pairing a cached phone-number batch id with how many numbers that batch
 * holds; Lombok generates accessors and both constructors.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.io.Serializable;

/**
 * 批量缓存的手机号批次
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class BatchPhoneDto implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 批次号 */
    private String batchId;

    /** 手机号数量 */
    private Integer count;
}
