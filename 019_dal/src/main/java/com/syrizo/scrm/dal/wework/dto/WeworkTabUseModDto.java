/*
 * Carries one row update for a member's tab order: the row id, the new sequence and the updater.
 */
package com.syrizo.scrm.dal.wework.dto;

import lombok.Data;

/**
 * 成员tab排序的批量修改
 */
@Data
public class WeworkTabUseModDto {
    private Long id;
    private Integer tabSeq;
    private Long updateBy;
}
