/*
 * Passed whole to GroupInviteTaskMapper.queryCount and queryList. Reuse one instance for both
 * calls so the total matches the listed pages. Lombok supplies the accessors.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import lombok.Data;

/**
 * 邀请进群任务列表的查询条件；为空的条件不参与查询
 */
@Data
public class GroupInviteTaskQuery {
    private Long bizId;

    private String corpId;

    /** 可见的创建人；null 不限，空集合查不到 */
    private Collection<Long> manageUserIds;

    /** 任务名称，模糊 */
    private String query;

    /** 创建时间下限（含） */
    private Date startTime;

    /** 创建时间上限（含） */
    private Date endTime;

    /** 创建人 */
    private List<Long> createBy;

    private PageDto pageDto;
}
