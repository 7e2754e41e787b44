/*
 * Request body for searching contacts by staff, department, group, tag, time and lead filters,
 * with validators that throw IllegalArgumentException carrying the given message when a rule
 * fails. Lombok generates the accessors. Callers pick the validators they need, since the code
 * imposes no call order. validateParams also rewrites leadsTypes, so call it before leadsTypes is
 * read.
 */
package com.syrizo.scrm.groupsend.dto.request;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates getters, setters, equals, hashCode and toString for every field below.
 */
@Data
public class MultiSearchContactReq {

    /**
     * 选择客户条件 0表示全量，1表示选择了搜索条件
     */
    private Integer selectContactType;

    /**
     * 请求id
     */
    private String requestId;

    /**
     * 员工集合
     */
    private List<String> weworkUserNums;

    /**
     * 部门集合
     */
    @JsonAlias(value = {"deptIds", "orgIds"})
    private List<Long> nodeIds;

    /**
     * 性别 0未知 1男 2女
     */
    private Integer sex;

    /**
     * 群id集合
     */
    private List<String> roomIds;

    /**
     * 营销计划id集合
     */
    private List<String> marketingPlanNums;

    /**
     * 添加时间 开始时间
     */
    private Date addStartTime;

    /**
     * 添加时间 结束时间
     */
    private Date addEndTime;

    /**
     * 阶段id集合
     */
    private Set<Long> stageIds;

    /**
     * 标签过滤条件 0交集 1并集 2不生效
     * 注意：当标签搜索条件为0或1时，标签组或标签不能为空
     */
    private Integer tagCondition;

    /**
     * 包含的标签组和标签
     */
    private List<TagGroupPair> includeTags;
    /**
     * 排除类型 0：好友排除，1标签过滤
     */
    private Integer excludeFilterType;
    /**
     * 排除的标签组和标签
     */
    private List<TagGroupPair> excludeTags;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 分页条件
     */
    private PageDto pageDto;

    /**
     * 要排除的contactId列表
     */
    private Set<String> excludeContactIds;

    /**
     * 模糊查询
     */
    private String query;

    /**
     * 额度类型
     */
    private Integer quotaType;

    /**
     * 操作人id
     */
    private Long operatorId;

    /**
     * 是否仅查询vip
     */
    private Integer onlyVip;

    /**
     * 公海qsb导入客户ID
     */
    private String batchId;

    /**
     * 库类型
     */
    private List<Integer> leadsTypes;

    /**
     * Only checks the selection mode, and sex when search conditions were chosen; corpId and tags
     * are not checked here.
     */
    public void validateAddParams(){
        Preconditions.checkArgument(Objects.nonNull(selectContactType), "选择客户条件不能为空");
        // The non-null check above must run first, because comparing the Integer with 0 or 1
        // unboxes it and would throw NullPointerException on null.
        Preconditions.checkArgument(selectContactType == 0 || selectContactType == 1, "选择客户值不合法");
        if (selectContactType == 1){
            Preconditions.checkArgument(Objects.nonNull(sex), "性别不能为空");
        }
    }

    /**
     * Shared checks: mode must be 0 or 1 and corpId must have non-whitespace text.
     */
    public void baseValidate(){
        Preconditions.checkArgument(Objects.nonNull(selectContactType), "选择客户条件不能为空");
        Preconditions.checkArgument(selectContactType == 0 || selectContactType == 1, "选择客户值不合法");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "企业id不能为空");
    }

    /**
     * Sex is required whatever the selection mode.
     */
    public void validateParams(){
        Preconditions.checkArgument(Objects.nonNull(sex), "性别不能为空");
        // Any non-null tagCondition other than 2 (0 or 1) needs include tags, e.g. tagCondition=1
        // with empty includeTags fails, while tagCondition=2 with none passes.
        if(Objects.nonNull(tagCondition) && tagCondition != 2) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(includeTags), "包含的标签不能为空");
        }
        // The reverse rule: tags without a condition are rejected, e.g. tagCondition=null with one
        // TagGroupPair fails.
        if (CollectionUtils.isNotEmpty(includeTags)) {
            Preconditions.checkArgument(Objects.nonNull(tagCondition), "标签筛选条件不能为空");
        }
        // leadsTypes和batchId不能同时传
        Preconditions.checkArgument(CollectionUtils.isEmpty(leadsTypes) || StringUtils.isEmpty(batchId), "leadsTypes, batchId 不能同时传");
        // Each type is checked inclusively, so [5,7] passes and [4] fails on its first element.
        if (CollectionUtils.isNotEmpty(leadsTypes)) {
            leadsTypes.forEach(it -> {
                // 库类型只允许5到7
                Preconditions.checkArgument(it >= 5 && it <= 7, "库类型不正确");
            });
        } else {
            // Null or empty leadsTypes becomes a new empty list, so later readers of this request
            // get a non-null list.
            leadsTypes = Lists.newArrayList();
        }
    }
}
