/*
 * Create and update payload for one plan group, carrying its members, departments, weights, tags
 * and allocation type. checkParams is meant to run before the dto is passed on: it replaces null
 * lists and maps with empty mutable ones, requires at least one member or department, and defaults
 * and checks allocType. The service also writes back into it: the add path stores the new group
 * num in id, and the update path stores the database id in groupId when members or departments
 * changed.
 */
package com.syrizo.scrm.marketing.dto;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.marketing.enums.MarketingAllocType;

import java.util.List;
import java.util.Map;

import lombok.Data;

import org.springframework.util.CollectionUtils;

/**
 * 计划分组 修改/创建 dto：分组的成员、部门、标签和分配方式
 */
@Data
public class MarketingPlanGroupDto {
    /** 分组编号，新增时为空 */
    private String id;

    /** 分组名 */
    private String name;

    /** 1 表示删除该分组 */
    private Integer isDeleted;

    /** 分配方式，见 MarketingAllocType，默认 -1 */
    private Integer allocType;

    /** 成员编号 */
    private List<String> weworkUserIds;

    /** 部门（组织节点）id */
    private List<Long> deptIds;

    /** 成员编号 -> 权重 */
    private Map<String, Integer> weworkUserWeights;

    /** 部门 id -> 权重 */
    private Map<Long, Integer> deptWeights;

    /** 加好友时打的企微标签 id */
    private List<String> weworkTagIds;

    /** 修改时成员或部门有增减的分组的 id（服务内部填写），这些分组的活码要重新同步 */
    @JsonIgnore
    private Long groupId;

    /**
     * 校验并补默认值：成员和部门不能都为空；分配方式默认 NO_ALLOC
     */
    public void checkParams() {
        // Each missing collection becomes a new empty one, so after this call none of the five is
        // null and a group can be saved with no tags or weights.
        if (weworkUserIds == null) {
            weworkUserIds = Lists.newArrayList();
        }
        if (deptIds == null) {
            deptIds = Lists.newArrayList();
        }
        if (weworkUserWeights == null) {
            weworkUserWeights = Maps.newHashMap();
        }
        if (deptWeights == null) {
            deptWeights = Maps.newHashMap();
        }
        if (weworkTagIds == null) {
            weworkTagIds = Lists.newArrayList();
        }
        // Runs after the null-to-empty step, so it fails only when both lists are empty; a group
        // with two departments and no members passes.
        Preconditions.checkArgument(!CollectionUtils.isEmpty(weworkUserIds) || !CollectionUtils.isEmpty(deptIds), "分组成员不能为空");
        // Null becomes NO_ALLOC; a value supplied by the client is kept and still has to pass the
        // lookup below.
        if (allocType == null) {
            allocType = MarketingAllocType.NO_ALLOC.getType();
        }
        // Rejects any number MarketingAllocType.get does not map, such as an unknown code sent by
        // the client.
        Preconditions.checkArgument(MarketingAllocType.get(allocType) != null, "分组分配方式不对");
    }
}
