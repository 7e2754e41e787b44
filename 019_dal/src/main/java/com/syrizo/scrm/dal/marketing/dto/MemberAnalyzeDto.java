/*
 * Per-member fission analysis row, keyed by member number.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.Data;

/**
 * 成员分析：成员来源的参与客户数、有效分享人数
 */
@Data
public class MemberAnalyzeDto {
    private String weworkUserNum;
    private Integer contactCount;
    private Integer effectShareCount;
}
