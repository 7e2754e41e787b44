/*
 * Filter object for listing group-send tasks. Lombok @Data exposes each field by property name for
 * the query mapping, and sortBy together with sortType selects the ordering.
 */
package com.syrizo.scrm.dal.groupsend.dto;

import com.syrizo.common.sqlbuilder.dto.PageDto;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import lombok.Data;

/**
 * 群发任务列表的查询条件；为空的条件不参与查询
 */
@Data
public class MsgGroupSendTaskQueryDto {
    private Long bizId;

    private String corpId;

    /** 可见的创建人（管理范围）；null 不限，空集合查不到 */
    private Collection<Long> manageUserIds;

    private String taskNum;

    /** 任务名称，模糊 */
    private String taskName;

    /** 消息内容，模糊 */
    private String contentQuery;

    /**
     * Group-send modes to include, matched against the task's taskType.
     */
    private List<Integer> taskTypes;

    /** 发送对象类型 QueryType */
    private Set<Integer> queryTypes;

    /** 排除的关联业务类型 */
    private List<Integer> notNeedFkTypes;

    /**
     * A single updater id, unlike createBy, which takes a list.
     */
    private Long updateBy;

    /**
     * Creator ids, a list filter separate from manageUserIds, which limits visibility.
     */
    private List<Long> createBy;

    /** 任务中有这些发送成员之一 */
    private List<String> sendWeworkNums;

    private Integer sendWeworkNumsSize;

    private Date createTimeStart;

    private Date createTimeEnd;

    /** 1 时不列出未开始的未到课通知群发 */
    private Integer hideNotStartedUnArrive;

    /** 排序字段：1 发送时间，2 更新时间，其他为创建时间 */
    private Integer sortBy;

    /** 排序方式：1 升序，其他降序 */
    private Integer sortType;

    private PageDto pageDto;
}
