/*
 * QueryMeetingListParam.buildToParam fills the meeting-level filters. sendStatus,
 * weworkContactNum, taskNum and weworkUserNums stay null until the caller sets them.
 */
package com.syrizo.scrm.dal.meeting.dto;

import java.util.Set;

import lombok.Data;

/**
 * 按发送明细查会议 id：这些成员(weworkUserNums)以任务 taskNum 给客户 weworkContactNum 发送过、
 * 发送状态为 sendStatus 的会议，再按会议的企业、标题、类型、状态、更新人过滤；为空的条件不参与过滤
 */
@Data
public class QueryCustomSubscribeMeetingParam {
    private Long bizId;

    private String corpId;

    private String title;

    private Set<Long> updateIds;

    private Integer type;

    private Set<Integer> statusList;

    private Integer sendStatus;

    /** 客户 id(contactId) */
    private String weworkContactNum;

    private String taskNum;

    private Set<String> weworkUserNums;
}
