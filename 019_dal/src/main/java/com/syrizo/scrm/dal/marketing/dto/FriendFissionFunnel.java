/*
 * Two-step funnel for one activity. The all-args constructor takes id, totalCount and
 * incrementCount, in that order.
 */
package com.syrizo.scrm.dal.marketing.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 裂变漏斗：参与客户数、净增客户数
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class FriendFissionFunnel {
    /** 活动编号 */
    private String id;
    private Integer totalCount;
    /**
     * Net gain, reported next to totalCount.
     */
    private Integer incrementCount;
}
