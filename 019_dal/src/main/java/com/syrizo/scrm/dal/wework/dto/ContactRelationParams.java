/*
 * Gathers every optional filter for the member-customer relation list: merchant and corp, member
 * scope, add-time and follow-time windows, add way, channel, mobile, customer numbers, text,
 * stage, tags, sort order and paging.
 */
package com.syrizo.scrm.dal.wework.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 员工-客户关系列表的查询条件，空条件不过滤
 */
@Data
public class ContactRelationParams {
    /**
     * bizId and corpId name the merchant and the authorised corp whose relations are listed.
     */
    private Long bizId;
    private String corpId;
    /** 管理范围内的员工 weworkUserId */
    private Collection<String> managerWeworkUserIds;
    private Date addTimeStart;
    private Date addTimeEnd;
    private Integer addWay;
    /** 渠道 id */
    private Long channelId;
    /** 最后跟进时间范围 */
    private Date followTimeStart;
    private Date followTimeEnd;
    /** 备注手机号 */
    private String mobile;
    /** 客户中心的客户编号 */
    private String customerNum;
    /**
     * A list form beside the single customerNum, for matching several customer numbers at once.
     */
    private List<String> customerNums;
    /** 客户昵称或备注名 */
    private String query;
    /**
     * Nullable Integer flag for zombie fans; left null it adds no condition, per the rule that
     * empty conditions do not filter.
     */
    private Integer isZombieFans;
    /** 关系是否已删除，为空时只查未删除的 */
    private Integer isDeleted;
    /** 为 1 时不按员工范围过滤 */
    private Integer notQueryUserId;
    /** 客户阶段及其类型（0、1 流转中，2 结束） */
    private Long stageId;
    /**
     * stageType is separate from stageId, so a caller can filter by the kind of stage without
     * naming one stage.
     */
    private Integer stageType;
    /** 有其中任一标签 */
    private List<String> weworkTagIds;
    /** 按添加时间排序：asc、desc */
    private String sortOrder;
    /** 为 1 时查总数 */
    private Integer queryCount;
    /**
     * Paging comes from the shared PageDto; queryCount decides separately whether a total is also
     * fetched.
     */
    private PageDto pageDto;
}
