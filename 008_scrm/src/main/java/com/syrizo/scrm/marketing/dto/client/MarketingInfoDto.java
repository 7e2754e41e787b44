/*
 * Plan summary shown on the visitor page: the template, the headline count, the billboard and the
 * groups a visitor can pick.
 */
package com.syrizo.scrm.marketing.dto.client;

import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;

import java.util.List;

import lombok.Data;

/**
 * 访客页上的计划
 */
@Data
public class MarketingInfoDto {
    /** 计划编号 */
    private String id;

    private Long bizId;

    private String name;

    private Integer type;

    private Integer templateType;

    /** 初始人数加已加好友数 */
    private Integer activeNumber;

    private FissionBillboardDto billboard;

    private List<MarketingGroupInfoDto> groups;
}
