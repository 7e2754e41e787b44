/*
 * Carries one row for batch insert of a member's tab ordering: its own number, the tab's number,
 * the sequence, merchant, corp and creator.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 成员tab排序的批量新增
 */
@Data
public class WeworkTabUseDto {
    private String num;
    private String tabNum;
    private Integer tabSeq;
    private Long bizId;
    private String corpId;
    private Long createBy;
}
