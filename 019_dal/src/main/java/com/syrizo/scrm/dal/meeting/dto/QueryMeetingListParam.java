/*
 * Holds the filters, sort rule and paging window for the meeting list. buildToParam derives the
 * matching QueryCustomSubscribeMeetingParam from it.
 */
package com.syrizo.scrm.dal.meeting.dto;

import java.util.Set;

import lombok.Data;

/**
 * 会议列表的查询条件；为空的条件不参与过滤。orderRule 0(或空)按更新时间倒序，1 按开始时间倒序
 */
@Data
public class QueryMeetingListParam {
    private Long bizId;

    private String corpId;

    /** 标题模糊匹配 */
    private String title;

    /** 更新人 id */
    private Set<Long> updateIds;

    /** 创建人 id */
    private Set<Long> userIds;

    private Integer type;

    private Integer pushType;

    private Set<Integer> statusList;

    /** 限定在这些会议 id 内 */
    private Set<Long> meetingIds;

    private Integer orderRule;

    private Integer offset;

    private Integer limit;

    /**
     * 把企业、标题、类型、状态条件带到按发送明细查会议 id 的查询里
     */
    public QueryCustomSubscribeMeetingParam buildToParam() {
        // Copies bizId, corpId, title, updateIds, type and statusList; userIds, pushType,
        // meetingIds, orderRule and paging are not carried over. The Set references are shared,
        // not copied, so changing one object's set changes the other's.
        QueryCustomSubscribeMeetingParam param = new QueryCustomSubscribeMeetingParam();
        param.setBizId(bizId);
        param.setCorpId(corpId);
        param.setTitle(title);
        param.setUpdateIds(updateIds);
        param.setType(type);
        param.setStatusList(statusList);
        return param;
    }
}
