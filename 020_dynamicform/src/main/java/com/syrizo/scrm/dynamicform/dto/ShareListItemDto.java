package com.syrizo.scrm.dynamicform.dto;

import lombok.Data;

/**
 * 表单分享人统计
 */
@Data
public class ShareListItemDto {
    private String name;
    private String avatar;
    private Integer clickCount;
    private Integer submitCount;
    /**
     * Distinct people; one person clicking three times gives clickCount 3 and clickPersonCount 1.
     */
    private Integer clickPersonCount;
    private Integer submitPersonCount;
}
