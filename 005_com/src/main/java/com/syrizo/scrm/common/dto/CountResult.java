package com.syrizo.scrm.common.dto;

import lombok.Data;

/**
 * 统计结果
 */
@Data
public class CountResult {
    private Long totalCount = 0L;
}
