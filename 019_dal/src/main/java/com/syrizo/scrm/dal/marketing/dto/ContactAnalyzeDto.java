/*
 * One customer row of a fission analysis: who the customer is, which member and channel they came
 * through, their level and stage reached, and their share counts.
 */
package com.syrizo.scrm.dal.marketing.dto;

import java.util.Date;

import lombok.Data;

/**
 * 裂变客户分析
 */
@Data
public class ContactAnalyzeDto {
    private String contactId;
    /**
     * Number of the member the customer is linked to.
     */
    private String weworkUserNum;
    private Long channelId;
    /** 客户层级 */
    private Integer level;
    /** 达成阶梯 */
    private Integer reachStage;
    /**
     * Time the customer was added as a friend.
     */
    private Date addFriendTime;
    private String contactName;
    private String contactAvatar;
    private String channelName;
    /** 有效助力人数 */
    private Integer effectShareCount;
    /** 历史最高助力人数 */
    private Integer maxShareCount;
    /**
     * Customer number, shown alongside contactId.
     */
    private String customerNum;
}
