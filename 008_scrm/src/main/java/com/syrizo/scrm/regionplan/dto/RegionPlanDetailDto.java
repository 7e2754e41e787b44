package com.syrizo.scrm.regionplan.dto;

import com.syrizo.scrm.common.dto.BaseDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.weworkTag.WeworkTagDto;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import lombok.Data;

import java.util.List;

/**
 * 区域获客链接详情
 */
@Data
public class RegionPlanDetailDto extends BaseDto {

    /**
     * 区域获客链接名
     */
    private String name;

    /**
     * 初始量
     */
    private Integer initNumber;

    /**
     * 状态
     */
    private Integer isEnabled;

    /**
     * 是否草稿
     */
    private Integer isDraft;

    /**
     * 渠道列表
     */
    private List<ChannelDto> channelList;

    /**
     * 生成方式
     */
    private Integer statisticType;

    /**
     * 模板类型
     */
    private Integer templateType;

    /**
     * 线上线下区分
     */
    private Integer onLineType;

    /**
     * 员工列表
     */
    private List<WeworkUserDto> weworkUserList;

    /**
     * 自动通过配置
     */
    private AutoPassDto autoPass;

    /**
     * 工作日列表
     */
    private List<WorkCycleDetailDto> workCycles;

    /**
     * 是否开启限制加人
     */
    private Integer limitAddFriend;

    /**
     * 员工加人限制
     */
    private List<WeworkUserLimitDto> weworkUserLimits;

    /**
     * 已调配的员工(被限制时)
     */
    private List<WeworkUserDto> alternativeWeworkUserList;

    /**
     * 标签列表
     */
    private List<WeworkTagDto> weworkTagList;

    /**
     * 添加好友备注
     */
    private String addFriendRemark;

    /**
     * 欢迎语
     */
    private FriendWelcomeDto addFriendWelcome;
}
