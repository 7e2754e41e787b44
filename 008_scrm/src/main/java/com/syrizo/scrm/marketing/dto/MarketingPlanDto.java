/*
 * Holds a marketing plan's create or edit request and validates it in place. checkParams rejects
 * bad input through Preconditions, which throws IllegalArgumentException with the given message,
 * and fills defaults as it goes: initNumber 0, qrcodeType 1, and an autoPass with isAutoPass and
 * type both 1. Each group's checkParams and AutoPassDto.checkParams are called from here, so
 * callers should run checkParams before reading the fields.
 */
package com.syrizo.scrm.marketing.dto;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.enums.StatisticType;
import com.syrizo.scrm.friendfission.dto.FissionBillboardDto;
import com.syrizo.scrm.regionplan.dto.AutoPassDto;

import java.util.List;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;

/**
 * 营销计划 修改/创建 dto
 *
 */
@Data
public class MarketingPlanDto extends BaseDto {
    /**
     * 营销计划名称
     */
    private String name;
    /**
     * 所属分组ID
     */
    private String groupId;
    /**
     * 活动初始人数,默认为0
     */
    private Integer initNumber = 0;
    /**
     * 活动码渠道集合
     */
    private List<String> channelIds;
    /**
     * pv/uv统计方式
     */
    private Integer statisticType;
    /**
     * 领取好友榜组件类型,默认值1
     */
    private Integer templateType = 1;
    /**
     * 领取好友榜配置
     */
    private FissionBillboardDto billboard;
    /**
     * 自动加好友备注
     */
    private String addFriendRemark;
    /**
     * 加好友欢迎语配置
     */
    private FriendWelcomeDto addFriendWelcome;
    /**
     * 活动分组，不能为空
     */
    private List<MarketingPlanGroupDto> groups;
    /**
     * 活码类型,默认值1
     */
    private Integer qrcodeType;
    /**
     * 按渠道配置欢迎语
     */
    private List<ChannelWelcomeConfigDto> channelRemarkWelcome;
    /**
     * 加好友自动审核
     */
    private AutoPassDto autoPass;

    public void checkParams() {

        // The default must come before the range check below, so a null count passes as 0 instead
        // of failing on unboxing.
        if (initNumber == null) {
            initNumber = 0;
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(name), "活动名不能为空");
        // Trimming only after the blank check means name can't be null here.
        name = name.trim();
        Preconditions.checkArgument(initNumber >= 0, "活动初始人数应该大于等于0");
        Preconditions.checkArgument(statisticType != null, "pv/uv 统计类型参数不能为空");
        // The null check just above throws first, so intValue can't hit a null.
        Preconditions.checkArgument(statisticType.intValue() == StatisticType.STATISTIC_PV_UV.getValue()
                || statisticType.intValue() == StatisticType.STATISTIC_UV_DETAIL.getValue(),
                "pv/uv 统计类型值不对");

        Preconditions.checkArgument(addFriendWelcome != null, "好友欢迎语没配置");

        Preconditions.checkArgument(!CollectionUtils.isEmpty(groups), "活动分组不能为空");

        if (qrcodeType == null) {
            qrcodeType = 1;
        }

        Set<String> groupNameSet = Sets.newHashSet();
        // 只有1个分组时分组名不必填
        if (groups.size() > 1) {
            int curGroupCount = 0;
            for (MarketingPlanGroupDto groupDto : groups) {
                if (groupDto.getIsDeleted() != null && groupDto.getIsDeleted() == 1) {
                    continue;
                }
                Preconditions.checkArgument(StringUtils.isNotBlank(groupDto.getName()), "多个分组时名不能为空");
                //校验分组下面的所有数据
                groupDto.checkParams();
                groupNameSet.add(groupDto.getName());
                curGroupCount += 1;
            }
            // A set drops repeated names, so live groups named A, B, A give a set of 2 against a
            // count of 3, and the plan is rejected.
            if (groupNameSet.size() < curGroupCount) {
                Preconditions.checkArgument(false, "活动分组名不能重复");
            }
        } else {
            // A lone group needs no name and is validated even if flagged deleted.
            groups.get(0).checkParams();
        }

        if (autoPass == null) {
            autoPass = new AutoPassDto();
            autoPass.setIsAutoPass(1);
            autoPass.setType(1);
        } else {
            autoPass.checkParams();
        }
    }
}
