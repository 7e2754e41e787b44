/*
 * Holds one row of a plan listing: its identity, linked channels, users and departments, traffic
 * and add-friend counters, status flags, audit fields and QR code generation errors. Jackson
 * writes every field to JSON except planId, which stays on the object but is left out of JSON
 * output and ignored on JSON input.
 */
package com.syrizo.scrm.marketing.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.LongIdAndNameDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import lombok.Data;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * Lombok generates getters, setters, equals, hashCode and toString over all fields, so a new field
 * changes equality and the JSON shape without further code.
 */
@Data
public class MarketingListItemDto implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes previously serialized instances
     * unreadable.
     */
    private static final long serialVersionUID = 1872319669183541525L;

    /**
     * 计划ID
     */
    private String id;

    /**
     * 计划名称
     */
    private String name;

    /**
     * 二维码渠道
     */
    private List<ChannelDto> channelList;

    /**
     * 使用员工
     */
    private List<WeworkUserDto> weworkUserList;

    /**
     * 部门
     */
    private List<LongIdAndNameDto> deptList;

    /**
     * PV
     */
    private Integer pv;

    /**
     * UV
     */
    private Integer uv;

    /**
     * 加好友数
     */
    private Integer addFriendsCount;

    /**
     * 启用状态 启用禁用
     */
    private Integer isEnabled;

    /**
     * 是否草稿
     */
    private Integer isDraft;

    /**
     * 创建人ID
     */
    private Long creatorId;

    /**
     * 创建人
     */
    private String creatorName;

    /**
     * 创建时间
     */
    private Date createTime;

    /**
     * 更新人ID
     */
    private Long updateId;

    /**
     * 更新人
     */
    private String updateName;

    /**
     * 更新时间
     */
    private Date updateTime;

    /**
     * 生码异常提示
     */
    private List<ConfigQrcodeError> configQrcodeErrors;

    /**
     * 加微人数统计数据范围
     */
    private Integer statisticType;

    /**
     *  上线状态
     */
    private Integer onLineType;

    /**
     * 获客计划id
     */
    @JsonIgnore
    private Long planId;
}
