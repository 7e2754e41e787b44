package com.syrizo.scrm.marketing.dto;

import lombok.Data;

import java.util.Map;

/**
 * MarketingCacheDto
 * 获客缓存Dto
 *
 */
@Data
public class MarketingCacheDto {
    /**
     * 群用户id
     */
    private Long groupUserId;
    /**
     * 用户权重的最大公约数
     */
    private int gcd;
    /**
     * 用户id与权重的映射
     */
    private Map<Long,Integer> userWeightMap;


}
