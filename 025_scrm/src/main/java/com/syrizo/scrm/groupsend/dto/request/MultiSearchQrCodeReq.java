package com.syrizo.scrm.groupsend.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 按渠道活码筛选群发客户：由活码加来的客户（加好友记录），再按阶段、标签筛
 */
@Data
public class MultiSearchQrCodeReq {
    /**
     * 请求id，有时按它分页读已存下的筛选结果
     */
    private String requestId;

    /**
     * 营销计划编号
     */
    private String planId;

    /**
     * 活码分组编号
     */
    private List<String> groupIds;

    /**
     * 营销类型
     */
    private Integer marketType;

    /**
     * 添加时间 开始时间
     */
    private Date addTimeBegin;

    /**
     * 添加时间 结束时间
     */
    private Date addTimeEnd;

    /**
     * 阶段id集合
     */
    private Set<Long> stageIds;

    /**
     * 标签筛选 0包含任一 1包含全部 2无标签；null 不按标签筛
     */
    private Integer filterType;

    /**
     * 包含的标签组和标签
     */
    private List<TagGroupParams> includeTags;

    /**
     * 排除方式 0排除含全部标签的 1排除含任一标签的 2排除无标签的
     */
    private Integer excludeFilterType;

    /**
     * 排除的标签组和标签
     */
    private List<TagGroupParams> notIncludeTags;

    /**
     * 不选的客户id
     */
    private Set<String> notSelect;

    /**
     * 额度类型 1本月未收满群发的客户 其他为已收满的；null 不筛
     */
    private Integer quotaType;

    /**
     * 是否仅查询vip
     */
    private Integer onlyVip;

    /**
     * 在筛选结果里按客户名称模糊查
     */
    private String contactResultQuery;

    /**
     * 操作人id
     */
    private Long operatorId;

    /**
     * 分页条件
     */
    private PageDto pageDto;

    /**
     * Needs the operator and a plan or a group; a given time range must not be reversed. A missing
     * onlyVip becomes 0 (all contacts).
     */
    public void validate() {
        // Throws IllegalArgumentException on the first failed check.
        Preconditions.checkArgument(operatorId != null, "operatorId不能为空");
        // A non-blank planId or at least one group id is enough. Both may be given.
        Preconditions.checkArgument(StringUtils.isNotBlank(planId) || (groupIds != null && !groupIds.isEmpty()), "营销计划或分组不能为空");
        // Either bound may be open. When both are set, begin must not be after end, and equal
        // times pass.
        if (addTimeBegin != null && addTimeEnd != null) {
            Preconditions.checkArgument(addTimeBegin.getTime() <= addTimeEnd.getTime(), "addTimeBegin should before addTimeEnd");
        }
        // Set here, so code that reads onlyVip after validate() gets 0 instead of null.
        if (Objects.isNull(onlyVip)) {
            onlyVip = 0;
        }
    }
}
