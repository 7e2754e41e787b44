/*
 * Full view of one marketing plan for editing: its settings, billboard, default add-friend remark
 * and welcome, per-channel overrides, group details and auto-pass rules.
 */
package com.syrizo.scrm.marketing.dto;

import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;

import java.util.List;

import lombok.Data;

/**
 * 营销计划详情
 */
@Data
public class MarketingPlanDetailDto {
    /** 计划编号 */
    private String id;

    private String name;

    /** 通用分组编号和名称 */
    private String groupId;

    private String groupName;

    /**
     * Starting count; the visitor page's activeNumber adds friends already added to this.
     */
    private Integer initNumber;

    private Integer statisticType;

    private Integer templateType;

    private Integer isDraft;

    private Integer isEnabled;

    private Integer qrcodeType;

    private FissionBillboardDto billboard;

    private String addFriendRemark;

    private FriendWelcomeDto addFriendWelcome;

    private List<ChannelDto> channelList;

    private List<MarketingPlanGroupDetailDto> groups;

    /**
     * Overrides of the default remark and welcome, one entry per channelId.
     */
    private List<ChannelWelcomeConfigDto> channelRemarkWelcome;

    private AutoPassDto autoPass;
}
