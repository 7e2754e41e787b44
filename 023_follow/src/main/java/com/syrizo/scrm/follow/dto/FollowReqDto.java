/*
 * Request payload for saving a customer follow-up record, grouping identifiers for the business,
 * company, operator, employee, customer and contact with nested sections for allocation, base
 * info, stage, tags and follow-up details.
 */
package com.syrizo.scrm.follow.dto;

import lombok.Data;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over every field, including the
 * nested sections.
 */
@Data
public class FollowReqDto {
    /**
     * 业务id
     */
    private Long bizId;
    private String corpId;
    private Long operatorId;
    /**
     * 跟进类型
     */
    private Integer type;
    /**
     * 员工id
     */
    private String weworkUserNum;
    /**
     * 客户id
     */
    private String customerNum;
    /**
     * 联系人id
     */
    private String contactId;
    /**
     * 分配信息
     */
    private AllocateInfo allocateInfo;
    /**
     * 基础信息
     */
    private CustomerBaseInfo customerBaseInfo;
    /**
     * 阶段信息
     */
    private CustomerStageInfo customerStageInfo;
    /**
     * 标签信息
     */
    private CustomerTagInfo customerTagInfo;
    /**
     * 跟进信息
     */
    private FollowInfo followInfo;

    private Long userId;
}
